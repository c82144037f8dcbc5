/*
 * Measures text width in units where each character in the range U+4E00 to U+9FA5 counts 2 and any
 * other char counts 1, and cuts text to a width limit with a trailing "...".
 */
package com.priratra.mozhao.util;

import android.text.TextUtils;

/**
 * 用来处理控件显示文字的工具类
 */

public class TextWidthUtils {

    /**
     * 计算字符串显示宽度，汉字按照2来计算，其它字符按照1来计算
     */
    public static int getDisplayWidth(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            String temp = text.substring(i, i + 1);
            // Each UTF-16 char is tested on its own, so "ab中" gives 1 + 1 + 2 = 4.
            if (temp.matches("[\u4E00-\u9FA5]")) {
                width += 2;
            } else {
                width += 1;
            }
        }
        return width;
    }

    /**
     * 对文字进行截断操作
     */
    public static String ellipsize(String oldStr, int maxWidth) {
        if (TextUtils.isEmpty(oldStr) || maxWidth <= 0) {
            return "";
        }
        int width = getDisplayWidth(oldStr);
        // Text that fits within maxWidth is returned as is.
        if (width <= maxWidth) {
            return oldStr;
        }
        StringBuilder resultStr = new StringBuilder();
        width = 0;
        String temp;
        for (int i = 0; i < oldStr.length(); i++) {
            temp = oldStr.substring(i, i + 1);
            if (temp.matches("[\u4E00-\u9FA5]")) {
                width += 2;
            } else {
                width += 1;
            }
            // The char that reaches or passes maxWidth is still kept, and the ellipsis is not
            // counted: "中文abc" with maxWidth 3 gives "中文...".
            if (width >= maxWidth) {
                resultStr.append(temp);
                break;
            }
            resultStr.append(temp);
        }
        return resultStr.toString() + "...";
    }
}
