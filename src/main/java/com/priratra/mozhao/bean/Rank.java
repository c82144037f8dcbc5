/*
 * Serializable holder for two parallel rank sets, daily and activity. Each set has a rank string,
 * a list of content lines, a best score and a button image. Every getter and setter reads or
 * replaces one field with no checks.
 */
package com.priratra.mozhao.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class Rank implements Serializable {

    private String activity_rank;
    private String daily_rank;

    /**
     * Setters store the lists as given and getters return them as stored, so changing a returned
     * list changes this object.
     */
    private ArrayList<String> daily_content;
    private ArrayList<String> activity_content;

    /**
     * Best scores start at 0, and the strings and lists start as null until set.
     */
    private int activity_best;
    private int daily_best;

    private String daily_btn_image;
    private String activity_btn_image;

    public String getActivity_rank() {
        return activity_rank;
    }

    public void setActivity_rank(String activity_rank) {
        this.activity_rank = activity_rank;
    }

    public String getDaily_rank() {
        return daily_rank;
    }

    public void setDaily_rank(String daily_rank) {
        this.daily_rank = daily_rank;
    }

    public ArrayList<String> getDaily_content() {
        return daily_content;
    }

    public void setDaily_content(ArrayList<String> daily_content) {
        this.daily_content = daily_content;
    }

    public ArrayList<String> getActivity_content() {
        return activity_content;
    }

    public void setActivity_content(ArrayList<String> activity_content) {
        this.activity_content = activity_content;
    }

    public int getActivity_best() {
        return activity_best;
    }

    public void setActivity_best(int activity_best) {
        this.activity_best = activity_best;
    }

    public int getDaily_best() {
        return daily_best;
    }

    public void setDaily_best(int daily_best) {
        this.daily_best = daily_best;
    }

    public String getActivity_btn_image() {
        return activity_btn_image;
    }

    public void setActivity_btn_image(String activity_btn_image) {
        this.activity_btn_image = activity_btn_image;
    }

    public String getDaily_btn_image() {
        return daily_btn_image;
    }

    public void setDaily_btn_image(String daily_btn_image) {
        this.daily_btn_image = daily_btn_image;
    }
}
