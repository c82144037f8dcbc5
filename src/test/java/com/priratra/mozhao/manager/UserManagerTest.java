package com.priratra.mozhao.manager;

import com.priratra.mozhao.bean.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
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
}
