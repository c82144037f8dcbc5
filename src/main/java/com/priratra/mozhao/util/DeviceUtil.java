package com.priratra.mozhao.util;

import android.content.res.Resources;

/**
 * Screen classes. Small screens (under 360dp wide) keep the system font and smaller text, since
 * the custom typeface does not fit there.
 */
public class DeviceUtil {

    private static final String TAG = "DeviceUtil";

    public static boolean isSmallScreen() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp < 360;
    }

    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean useSystemFont() {
        return isSmallScreen();
    }

    public static boolean isSystemFontOnly() {
        return isSmallScreen();
    }

    public static boolean isCustomTypefaceDisabled() {
        return isSmallScreen();
    }

    public static boolean isCompactMode() {
        return isSmallScreen();
    }

    public static boolean isSmallTextMode() {
        return isSmallScreen();
    }
}
