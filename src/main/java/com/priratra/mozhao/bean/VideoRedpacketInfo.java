/*
 * Serializable data for a video question with a money pool: video size and URLs, the question and
 * its choices, a play count, answer counts and money amounts. Nested types describe a participant,
 * an answer reward, and a result that groups header info, more videos and the user.
 */
package com.priratra.mozhao.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VideoRedpacketInfo implements Serializable {

    public int width;
    public int height;
    public String s;
    public String cover_url;
    public String video_url;
    public String question;
    public int question_id;
    public List<String> choose;
    public int play_num;
    public int bid;

    public int total_records;
    public int true_records;
    public int false_records;
    public float total_money;
    public float balance_money;
    public float true_money;

    public int is_answer;
    public User userinfo;

    public static class User implements Serializable {

        public int id;
        public int is_true;
        public float get_money;
        public String avatar;
        public String nickname;
        public String created_at;
    }

    public static class Reward implements Serializable {

        public boolean right;
        public float get_money;
        public int true_choose;
        public int is_repeat;
        public int balance_full;
    }

    /**
     * The header holds another VideoRedpacketInfo plus a list of HomeVideoBean entries, so one
     * result carries both info and videos.
     */
    public static class VideoRedpacketResult implements Serializable {

        public RewardHeader header;
        public User user;
    }

    public static class RewardHeader implements Serializable {

        public VideoRedpacketInfo info;
        public ArrayList<HomeVideoBean> videos;
    }
}
