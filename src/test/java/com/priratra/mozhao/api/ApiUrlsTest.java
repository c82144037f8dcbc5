package com.priratra.mozhao.api;

import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.manager.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ApiUrlsTest {

    // the manifest's API_BASE_URL meta-data
    private static final String BASE = "http://127.0.0.1:18089/";

    @Test
    public void urlsCarryTheCurrentUser() {
        UserInfo user = new UserInfo();
        user.setUser_id(7);
        user.setToken("tk");
        UserManager.setUserInfo(user);
        assertEquals(BASE + "api/user_info?user_id=7&token=tk", ApiUrls.getUrl(ApiUrls.USER_INFO));
        assertEquals(BASE + "api/user_info?user_id=7&token=tk", ApiUrls.buildUrl(ApiUrls.USER_INFO));
        assertEquals(BASE + "api/home_video_list?page=3&user_id=7&token=tk", ApiUrls.buildUrl(ApiUrls.HOME_VIDEO_LIST + 3));
        assertEquals(BASE + "api/reward_user_list?bid=5&page=2&user_id=7&token=tk",
                ApiUrls.buildUrl(ApiUrls.REWARD_USER_LIST + 5 + "&page=" + 2));
    }

    @Test
    public void noUserGivesZeroAndEmptyToken() {
        UserManager.setUserInfo(new UserInfo());
        assertEquals(BASE + "api/game_rule?user_id=0&token=", ApiUrls.buildUrl(ApiUrls.GAME_RULE));
        assertEquals(BASE + "protocol.html", ApiUrls.PROTOCOL_URL);
        assertEquals(BASE + "protocol.html", ApiUrls.PROTOCOL);
    }
}
