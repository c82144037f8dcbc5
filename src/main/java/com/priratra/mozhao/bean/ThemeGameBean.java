/*
 * Describes one theme game: its id, a link, the rank image and name, the tag name and the theme
 * index background. All fields are read-only.
 */
package com.priratra.mozhao.bean;

import java.io.Serializable;

public class ThemeGameBean implements Serializable {

    private int id;
    private String url;
    private String rank_img;
    private String rank_name;
    private String tag_name;
    private String theme_index_bg;

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getRank_img() {
        return rank_img;
    }

    public String getRank_name() {
        return rank_name;
    }

    public String getTag_name() {
        return tag_name;
    }

    public String getTheme_index_bg() {
        return theme_index_bg;
    }
}
