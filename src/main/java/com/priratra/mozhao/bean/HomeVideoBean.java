/*
 * Holds plain data in public fields: the poster is in userinfo and the joined users are in
 * join_list, and each user has an avatar and a nickname.
 */
package com.priratra.mozhao.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A red-packet video of the home feed. Serializable so it can go into Intent extras.
 */
public class HomeVideoBean implements Serializable {

    public int bag_id;
    public String title;
    public String cover_url;
    public int play_num;
    public User userinfo;
    public ArrayList<User> join_list;

    public static class User implements Serializable {

        public String avatar;
        public String nickname;
    }
}
