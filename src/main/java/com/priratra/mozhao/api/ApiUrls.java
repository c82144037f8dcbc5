/*
 * Builds full server addresses from the relative paths below. A path ending in "=" needs its
 * value, such as a page number or bag id, appended before calling getUrl, because getUrl puts
 * user_id and token at the end. BASE_URL is read in a static initialiser, so the class must not be
 * loaded before App.getInstance() returns the application.
 */
package com.priratra.mozhao.api;

import android.content.pm.PackageManager;

import com.priratra.mozhao.application.App;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.manager.UserManager;

/**
 * Game server paths. The base address is the application meta-data API_BASE_URL, read once.
 * getUrl and buildUrl add the current user's user_id and token, so callers can append "&k=v".
 */
public class ApiUrls {

    /**
     * This must stay declared above PROTOCOL_URL and PROTOCOL. Static fields are set in text
     * order, and those two would otherwise read it as null.
     */
    private static final String BASE_URL = readBaseUrl();

    public static final String ANSWER_URL = "api/answer_url";
    public static final String CHALLENGE_IMAGE = "api/challenge_image";
    public static final String CREATE_ROOM = "api/create_room";
    public static final String DISSOLVE_GROUP = "api/dissolve_group";
    public static final String FRIEND_FIGHTING_QUESTIONS = "api/friend_fighting_questions";
    public static final String FRIEND_FIGHTING_SUBMIT = "api/friend_fighting_submit";
    public static final String FRIEND_PK_RESULT = "api/friend_pk_result";
    public static final String GAME_RULE = "api/game_rule";
    public static final String GROUP_MEMBERS = "api/group_members";
    /**
     * Pass HOME_VIDEO_LIST + page to getUrl; getUrl then finds the "?" and joins the user
     * parameters with "&".
     */
    public static final String HOME_VIDEO_LIST = "api/home_video_list?page=";
    public static final String JOIN_ROOM = "api/join_room";
    public static final String LIFE_CHECK = "api/life_check";
    public static final String LIFE_INFO = "api/life_info";
    public static final String LOGIN = "api/login";
    public static final String NOTIFY_ROUND_START = "api/notify_round_start";
    public static final String QQ_LOGIN = "api/qq_login";
    public static final String QUESTION_LIST = "api/question_list";
    public static final String QUESTION_REPORT = "api/question_report";
    public static final String QUIT_GROUP = "api/quit_group";
    public static final String RANKING_FRIENDS = "api/ranking_friends";
    public static final String RANKING_WORLDCUP = "api/ranking_worldcup";
    public static final String RANK_IMAGE = "api/rank_image";
    public static final String RANK_INFO = "api/rank_info";
    public static final String RANK_LIST = "api/rank_list";
    public static final String REDPACKET_INFO_URL = "api/redpacket_info_url?bag_id=";
    public static final String RESULT_IMAGE = "api/result_image";
    public static final String RESULT_UPLOAD = "api/result_upload";
    public static final String REVIVE_QUESTIONS = "api/revive_questions";
    public static final String REVIVE_UPLOAD = "api/revive_upload";
    public static final String REWARD_USER_LIST = "api/reward_user_list?bid=";
    public static final String REWARD_VIDEO_LIST = "api/reward_video_list";
    public static final String SHARE_IMAGE = "api/share_image";
    public static final String SHARE_RECORD = "api/share_record";
    public static final String SHARE_REPORT = "api/share_report";
    public static final String SUBMIT_FIGHT_RESULT = "api/submit_fight_result";
    public static final String THEME_GAME_LIST = "api/theme_game_list";
    public static final String THEME_RANK = "api/theme_rank";
    public static final String TOKEN = "api/token";
    public static final String UNBIND = "api/unbind";
    public static final String UPDATE_INFO = "api/update_info";
    public static final String USER_INFO = "api/user_info";
    public static final String USER_LIFE = "api/user_life";
    public static final String USER_RECORD = "api/user_record";
    public static final String VIEWERS_URL = "api/viewers_url?bag_id=";
    public static final String WEIXIN_LOGIN = "api/weixin_login";

    /**
     * These are plain addresses with no user_id or token, and both constants give the same page.
     */
    public static final String PROTOCOL_URL = BASE_URL + "protocol.html";
    public static final String PROTOCOL = BASE_URL + "protocol.html";

    private static String readBaseUrl() {
        try {
            App app = App.getInstance();
            // Reads the API_BASE_URL meta-data entry from this application's own manifest.
            return app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("API_BASE_URL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package lookup fails, every address becomes just its relative path.
            return "";
        }
    }

    public static String getUrl(String path) {
        String url = BASE_URL + path;
        // The user is read on each call, so an address built before a login keeps the old id and
        // token. A fresh UserInfo has user_id 0.
        UserInfo user = UserManager.getInstance().getUserInfo();
        // A user with no token still gets "token=" with an empty value rather than the text
        // "null".
        String token = user.getToken() == null ? "" : user.getToken();
        // Example: for user 42 with token abc, getUrl(HOME_VIDEO_LIST + 3) gives BASE_URL +
        // "api/home_video_list?page=3&user_id=42&token=abc", and getUrl(LOGIN) gives BASE_URL +
        // "api/login?user_id=42&token=abc".
        return url + (url.contains("?") ? "&" : "?") + "user_id=" + user.getUser_id() + "&token=" + token;
    }

    /**
     * Gives the same result as getUrl.
     */
    public static String buildUrl(String path) {
        return getUrl(path);
    }
}
