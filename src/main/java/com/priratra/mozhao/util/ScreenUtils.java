/*
 * Measures system bar heights in pixels. The status bar comes from the platform's
 * status_bar_height dimension, and the navigation bar is the gap between the real display height
 * and the usable one.
 */
package com.priratra.mozhao.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * 状态栏、导航栏高度
 */
public class ScreenUtils {

    private static final String TAG = "ScreenUtils";

    public static int getStatusBarHeight(Context context) {
        // getIdentifier gives 0 when the platform has no such dimension, and the method then
        // returns 0 instead of looking up an invalid id.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * Height of the on-screen navigation keys: the real display height minus the height apps get.
     * Devices with hardware keys give 0.
     */
    public static int getNavigationBarHeight(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics app = new DisplayMetrics();
        display.getRealMetrics(real);
        display.getMetrics(app);
        // For example, a real height of 2340 px against 2214 px for apps gives 126.
        return real.heightPixels - app.heightPixels;
    }

    /**
     * Gives the same value as getNavigationBarHeight.
     */
    public static int getVirtualBarHeight(Context context) {
        return getNavigationBarHeight(context);
    }
}
