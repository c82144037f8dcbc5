/*
 * Small helpers that classify the current connection through the application's ConnectivityManager
 * and format second counts as clock text. The pixel, screen-size and file-deletion calls are
 * passed straight on to AndroidUtil.
 */
package com.priratra.mozhao.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import com.priratra.mozhao.application.App;

import java.util.Locale;

public class Utils {

    private static final String TAG = "Utils";

    public enum NetType {
        NO_NET, WIFI, MOBILE, UNKNOWN
    }

    /**
     * UNKNOWN while there is no application to ask; NO_NET when no network is connected.
     */
    public static NetType getNetType() {
        // A null App instance leaves cm null, so the result is UNKNOWN before any network is
        // checked.
        App app = App.getInstance();
        ConnectivityManager cm = app == null ? null : (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return NetType.UNKNOWN;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetType.NO_NET;
        }
        // Any connected type other than Wi-Fi, not only cellular, is reported as MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetType.WIFI : NetType.MOBILE;
    }

    /**
     * Seconds as "mm:ss", or "hh:mm:ss" when showHour is set: 330 gives "05:30" or "00:05:30".
     */
    public static String formatDuration(int seconds, boolean showHour) {
        if (showHour) {
            return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // Without showHour the minutes are not wrapped at 60, so 3700 seconds gives "61:40".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Gives the same result as formatDuration for the same arguments.
     */
    public static String formatTime(int seconds, boolean showHour) {
        return formatDuration(seconds, showHour);
    }

    public static int dipToPx(Context context, float dp) {
        return AndroidUtil.dipToPx(context, dp);
    }

    public static Pair<Integer, Integer> getScreenSize() {
        return AndroidUtil.getScreenSize();
    }

    public static boolean deleteFile(String path, boolean deleteThisPath) {
        return AndroidUtil.deleteFolderFile(path, deleteThisPath);
    }
}
