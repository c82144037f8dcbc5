/*
 * Holds everything the client knows about the current user: identity, profile, coins and money,
 * lives with their recovery timing, rank and revive settings. Every value starts at zero or null,
 * so a fresh UserInfo is a guest with user_id 0 and no token.
 */
package com.priratra.mozhao.bean;

import java.io.Serializable;

/**
 * The current user, kept by UserManager and saved as JSON under "userInfo". from: 0 guest, 1 WeChat, 2 QQ.
 */
public class UserInfo implements Serializable {

    /**
     * ApiUrls.getUrl adds user_id and token to every request address, and a null token is sent as
     * an empty value.
     */
    private long user_id;
    private String token;
    private String usersig;
    /**
     * show_id, sex, type, activity_bg and session_key have setters only, and nothing here reads
     * them back.
     */
    private long show_id;
    private String nickname;
    private String avatar;
    private int sex;
    private int tag_id;
    private int type;
    /**
     * coin is a String while money is a float, and neither is converted here.
     */
    private String coin;
    private float money;
    private String activity_bg;
    private int reward;
    private int time;
    /**
     * health_point, recover_time and health_total_time are plain ints with no checks, so negative
     * or out-of-range values are kept as given.
     */
    private int health_point;
    private int recover_time;
    private int health_total_time;
    /**
     * rank stays null until setRank is called.
     */
    private Rank rank;
    private String session_key;
    private int revive_config_time;
    /**
     * revive_config_time and revive_question_num are plain ints set from outside, and nothing here
     * limits them.
     */
    private int revive_question_num;
    /**
     * UserManager.isLoggedIn treats any value other than 0 as logged in, so an unknown value such
     * as 3 also counts.
     */
    private int from;

    public long getUser_id() {
        return user_id;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUsersig() {
        return usersig;
    }

    public void setUsersig(String usersig) {
        this.usersig = usersig;
    }

    public void setShow_id(long show_id) {
        this.show_id = show_id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getTag_id() {
        return tag_id;
    }

    public void setTag_id(int tag_id) {
        this.tag_id = tag_id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCoin() {
        return coin;
    }

    public void setCoin(String coin) {
        this.coin = coin;
    }

    public float getMoney() {
        return money;
    }

    public void setMoney(float money) {
        this.money = money;
    }

    public void setActivity_bg(String activity_bg) {
        this.activity_bg = activity_bg;
    }

    public int getReward() {
        return reward;
    }

    public void setReward(int reward) {
        this.reward = reward;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getHealth_point() {
        return health_point;
    }

    public void setHealth_point(int health_point) {
        this.health_point = health_point;
    }

    public int getRecover_time() {
        return recover_time;
    }

    public void setRecover_time(int recover_time) {
        this.recover_time = recover_time;
    }

    public int getHealth_total_time() {
        return health_total_time;
    }

    public void setHealth_total_time(int health_total_time) {
        this.health_total_time = health_total_time;
    }

    public Rank getRank() {
        return rank;
    }

    public void setRank(Rank rank) {
        this.rank = rank;
    }

    public void setSession_key(String session_key) {
        this.session_key = session_key;
    }

    public int getRevive_config_time() {
        return revive_config_time;
    }

    public void setRevive_config_time(int revive_config_time) {
        this.revive_config_time = revive_config_time;
    }

    public int getRevive_question_num() {
        return revive_question_num;
    }

    public void setRevive_question_num(int revive_question_num) {
        this.revive_question_num = revive_question_num;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }
}
