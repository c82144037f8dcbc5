/*
 * Carries a QQ login result as plain strings, even for values such as level, ret and expires_in,
 * which are never parsed here. Most fields can only be written; gender, openid, iconurl and name
 * are the only ones that can be read back.
 */
package com.priratra.mozhao.bean;

import java.io.Serializable;

/**
 * The QQ account data the login SDK hands over; every value is a string.
 */
public class QQinfo implements Serializable {

    private String is_yellow_vip;
    private String screen_name;
    private String msg;
    private String vip;
    private String city;
    /**
     * accessToken and access_token are separate fields with separate setters, so setting one
     * leaves the other unchanged.
     */
    private String accessToken;
    /**
     * Gender is a string here, while WeixinInfo keeps gender as an int.
     */
    private String gender;
    private String province;
    private String is_yellow_year_vip;
    private String openid;
    private String yellow_vip_level;
    /**
     * profile_image_url and iconurl are also kept apart, and only iconurl has a getter.
     */
    private String profile_image_url;
    private String access_token;
    private String iconurl;
    private String name;
    private String uid;
    /**
     * expiration and expires_in are kept as given, and neither is derived from the other.
     */
    private String expiration;
    private String expires_in;
    private String level;
    /**
     * ret and msg are stored as given, and nothing here checks them.
     */
    private String ret;

    public void setIs_yellow_vip(String is_yellow_vip) {
        this.is_yellow_vip = is_yellow_vip;
    }

    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setIs_yellow_year_vip(String is_yellow_year_vip) {
        this.is_yellow_year_vip = is_yellow_year_vip;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public void setYellow_vip_level(String yellow_vip_level) {
        this.yellow_vip_level = yellow_vip_level;
    }

    public void setProfile_image_url(String profile_image_url) {
        this.profile_image_url = profile_image_url;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getIconurl() {
        return iconurl;
    }

    public void setIconurl(String iconurl) {
        this.iconurl = iconurl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public void setExpires_in(String expires_in) {
        this.expires_in = expires_in;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setRet(String ret) {
        this.ret = ret;
    }
}
