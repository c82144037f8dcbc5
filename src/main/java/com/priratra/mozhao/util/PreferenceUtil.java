/*
 * Static access to the private "Setting" SharedPreferences file. init must run first, because
 * every getter and setter uses the fields it sets. One editor is created once and reused for all
 * writes.
 */
package com.priratra.mozhao.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {

    private final static String TAG = "PreferenceUtil";
    public final static String USER_INFO_KEY = "userInfo";
    public final static String INSTALL_KEY = "install";

    private static Context context;
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;

    public static void init(Context cxt) {
        context = cxt;
        preferences = context.getSharedPreferences("Setting",
                Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        // commit writes to storage synchronously on the calling thread before returning.
        editor.commit();
    }

    public static boolean getBoolean(String key) {
        // A missing key reads as false.
        return preferences.getBoolean(key, false);
    }

    public static void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public static String getString(String key) {
        // A missing key reads as an empty string.
        return preferences.getString(key, "");
    }


}
