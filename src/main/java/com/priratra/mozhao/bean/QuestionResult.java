/*
 * Records how a user answered each question: the chosen option, whether it was right, the time
 * taken and the score. UploadQuestion wraps a list of these with the user's id, token and tag for
 * sending.
 */
package com.priratra.mozhao.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One answered question; UploadQuestion is the body that uploads a round of them.
 */
public class QuestionResult implements Serializable {

    private int question_id;
    private int user_choose;
    /**
     * is_true is an int rather than a boolean.
     */
    private int is_true;
    private long answer_time;
    private int score;

    public void setQuestion_id(int question_id) {
        this.question_id = question_id;
    }

    public int getUser_choose() {
        return user_choose;
    }

    public void setUser_choose(int user_choose) {
        this.user_choose = user_choose;
    }

    public int getIs_true() {
        return is_true;
    }

    public void setIs_true(int is_true) {
        this.is_true = is_true;
    }

    public void setAnswer_time(long answer_time) {
        this.answer_time = answer_time;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public static class UploadQuestion implements Serializable {

        private long user_id;
        private String token;
        /**
         * tag_id is a String here, while UserInfo keeps tag_id as an int, so it must be converted
         * when copied across.
         */
        private String tag_id;
        private ArrayList<QuestionResult> data;

        public void setUser_id(long user_id) {
            this.user_id = user_id;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public void setTag_id(String tag_id) {
            this.tag_id = tag_id;
        }

        /**
         * setData keeps the caller's list itself, so later changes to that list show up in the
         * upload.
         */
        public void setData(ArrayList<QuestionResult> data) {
            this.data = data;
        }
    }
}
