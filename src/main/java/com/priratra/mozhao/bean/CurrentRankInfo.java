/*
 * Serializable data for a user's current rank: its name and image, level details in the nested
 * Level type, best score, reward and description lines.
 */
package com.priratra.mozhao.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CurrentRankInfo implements Serializable {

    public String rank_name;
    public String rank_img;
    public Level level;
    public String best_score;
    public String reward;
    public ArrayList<String> rank_desc;

    public static class Level implements Serializable {
        public String name;
        public String level;
        public String level_img;
        public String time;
    }
}
