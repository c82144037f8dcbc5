package com.priratra.mozhao.bean;

import java.io.Serializable;

public class FightingMemberInfo implements Serializable {

    public UserInfo userinfo;

    /**
     * A separate type from com.priratra.mozhao.bean.UserInfo despite the name.
     */
    public static class UserInfo implements Serializable {

        public int show_id;
        public int id;
        public String nickname;
        public String avatar;
    }
}
