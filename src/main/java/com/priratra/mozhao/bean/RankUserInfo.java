/*
 * Holds one row of a ranking: the user's id, avatar, nickname, best score and reward, with a
 * getter and a setter for each.
 */
package com.priratra.mozhao.bean;

import java.io.Serializable;

public class RankUserInfo implements Serializable {

    /**
     * user_id is a long, the same type as in UserInfo, so a row can be matched against the current
     * user's id.
     */
    private long user_id;
    private String avatar;
    private String nickname;
    private long best_score;
    private int reward;

    public long getUser_id() {
        return user_id;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public long getBest_score() {
        return best_score;
    }

    public void setBest_score(long best_score) {
        this.best_score = best_score;
    }

    public int getReward() {
        return reward;
    }

    public void setReward(int reward) {
        this.reward = reward;
    }
}
