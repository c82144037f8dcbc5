// Stand-in for Umeng share: platform keys, a plain holder.
package com.umeng.socialize;

public class PlatformConfig {
    private static String[] weixin, sinaWeibo, qqZone;

    public static void setWeixin(String id, String secret) {
        weixin = new String[]{id, secret};
    }

    public static void setSinaWeibo(String key, String secret, String redirectUrl) {
        sinaWeibo = new String[]{key, secret, redirectUrl};
    }

    public static void setQQZone(String id, String key) {
        qqZone = new String[]{id, key};
    }
}
