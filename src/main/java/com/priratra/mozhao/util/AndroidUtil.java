/*
 * Converts dp and sp to pixels, reads screen and bar sizes, and deletes, measures and formats the
 * size of folders. The dp methods with other names all call dipToPx.
 */
package com.priratra.mozhao.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;
import android.util.TypedValue;

import com.priratra.mozhao.application.App;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 尺寸、屏幕与缓存目录工具
 */
public class AndroidUtil {

    private static final String TAG = "AndroidUtil";

    public static int dipToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel for positive values: 10dp at
        // density 2.75 is 27.5, plus 0.5 is 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(Context context, float dp) {
        return dipToPx(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        return dipToPx(context, dp);
    }

    public static int toPx(Context context, float dp) {
        return dipToPx(context, dp);
    }

    public static int spToPx(Context context, int sp) {
        // Applies the user's font scale as well as the density, then rounds: 14sp at a scaled
        // density of 3 gives 42.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Width and height in pixels of the whole display, read without a context.
     */
    public static Pair<Integer, Integer> getScreenSize() {
        return new Pair<>(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        return ScreenUtils.getStatusBarHeight(context);
    }

    /**
     * Uses the application instance, so it can be called where no Activity is at hand.
     */
    public static int getStatusBarHeight() {
        return ScreenUtils.getStatusBarHeight(App.getInstance());
    }

    public static int getNavigationBarHeight(Context context) {
        return ScreenUtils.getNavigationBarHeight(context);
    }

    /**
     * Deletes everything under filePath, and filePath itself when deleteThisPath is set. Returns
     * false if anything could not be deleted.
     */
    public static boolean deleteFolderFile(String filePath, boolean deleteThisPath) {
        File file = new File(filePath);
        boolean deleted = true;
        // listFiles gives null for a plain file or a missing path, so the recursion stops there
        // and only the delete below applies.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                // Children are always removed themselves. The &= keeps the loop going after a
                // failure, so one stuck file does not stop the rest.
                deleted &= deleteFolderFile(f.getAbsolutePath(), true);
            }
        }
        if (deleteThisPath) {
            deleted &= file.delete();
        }
        return deleted;
    }

    public static long getFolderSize(File file) {
        long size = 0;
        File[] files = file.listFiles();
        if (files == null) {
            // A plain file gives its length and a missing path gives 0 from length(). An empty
            // folder gives 0 from the loop below.
            return file.length();
        }
        for (File f : files) {
            size += getFolderSize(f);
        }
        return size;
    }

    /**
     * Bytes as B, K, M or G with up to two decimals, e.g. 1536 gives "1.5K".
     */
    public static String getFormatSize(double size) {
        String[] units = {"B", "K", "M", "G"};
        int i = 0;
        // The unit index stops at G, so 3 TiB gives "3072G" rather than reading past the array.
        while (size >= 1024 && i < units.length - 1) {
            size /= 1024;
            i++;
        }
        return new DecimalFormat("0.##").format(size) + units[i];
    }
}
