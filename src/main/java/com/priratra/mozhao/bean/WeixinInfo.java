/*
 * Carries a WeChat login result. Unlike QQinfo, gender is an int, and expiration and expires_in
 * are longs. Only unionid, gender, openid, profile_image_url and name can be read back; the other
 * fields have setters only.
 */
package com.priratra.mozhao.bean;

import java.io.Serializable;

/**
 * The WeChat account data the login SDK hands over.
 */
public class WeixinInfo implements Serializable {

    /**
     * unionid is a separate field from openid and uid, and each one is set on its own.
     */
    private String unionid;
    private String screen_name;
    private String city;
    /**
     * accessToken and refreshToken are held as given, and no getter here reads them back.
     */
    private String accessToken;
    private String refreshToken;
    private int gender;
    private String province;
    private String openid;
    private String profile_image_url;
    private String country;
    /**
     * profile_image_url and iconurl are separate fields, and only profile_image_url has a getter.
     */
    private String iconurl;
    private String name;
    private String uid;
    /**
     * expiration and expires_in are kept independently, and nothing here derives one from the
     * other.
     */
    private long expiration;
    /**
     * language and country are stored strings with no getter.
     */
    private String language;
    private long expires_in;

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getProfile_image_url() {
        return profile_image_url;
    }

    public void setProfile_image_url(String profile_image_url) {
        this.profile_image_url = profile_image_url;
    }

    public void setCountry(String country) {
        this.country = country;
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

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setExpires_in(long expires_in) {
        this.expires_in = expires_in;
    }
}
