/*
 * Keeps one shared UserInfo that starts as an empty guest, so reads see a user object until
 * something replaces it.
 */
package com.priratra.mozhao.manager;

import com.priratra.mozhao.bean.UserInfo;

/**
 * Holds the one current user. App restores it from preferences at start and LoginActivity sets it
 * after a login; callers save it themselves. from 0 is a guest, 1 WeChat and 2 QQ are logged in.
 */
public class UserManager {

    private static final UserManager instance = new UserManager();

    private UserInfo userInfo = new UserInfo();

    public static UserManager getInstance() {
        return instance;
    }

    /**
     * This method is static but writes the shared instance's field. Passing null would make
     * getUserInfo return null and isLoggedIn throw, so callers must pass a user.
     */
    public static void setUserInfo(UserInfo userInfo) {
        instance.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public UserInfo getUser() {
        return getUserInfo();
    }

    public boolean isLoggedIn() {
        return userInfo.getFrom() != 0;
    }

    public boolean isLogin() {
        return isLoggedIn();
    }
}
