package com.priratra.mozhao.manager;

import com.google.gson.Gson;
import com.priratra.mozhao.application.App;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    @Before
    public void setUp() {
        UserManager.setUserInfo(new UserInfo());
    }

    @Test
    public void oneUserUnderEveryName() {
        UserInfo user = new UserInfo();
        user.setUser_id(7);
        user.setToken("guest-token");
        UserManager.setUserInfo(user);
        assertSame(user, UserManager.getInstance().getUserInfo());
        assertSame(user, UserManager.getInstance().getUser());
        // a guest (from 0) holds a token but is not logged in
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertFalse(UserManager.getInstance().isLogin());
        UserManager.getInstance().getUserInfo().setFrom(2);
        assertTrue(UserManager.getInstance().isLoggedIn());
        assertTrue(UserManager.getInstance().isLogin());
    }

    @Test
    public void savedUserIsRestoredWhenTheAppStarts() {
        UserInfo saved = new UserInfo();
        saved.setUser_id(42);
        saved.setToken("tk42");
        saved.setNickname("小明");
        saved.setHealth_point(3);
        saved.setFrom(1);
        PreferenceUtil.putString("userInfo", new Gson().toJson(saved));
        assertFalse(UserManager.getInstance().isLoggedIn());

        App.getInstance().onCreate();

        UserInfo restored = UserManager.getInstance().getUserInfo();
        assertNotSame(saved, restored);
        assertSame(restored, UserManager.getInstance().getUser());
        assertEquals(42, restored.getUser_id());
        assertEquals("tk42", restored.getToken());
        assertEquals("小明", restored.getNickname());
        assertEquals(3, restored.getHealth_point());
        assertTrue(UserManager.getInstance().isLogin());
    }
}
