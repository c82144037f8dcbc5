/*
 * Static wrappers over android.util.Log that write only while the shared enabled flag is true.
 * Each replaces a null tag or message with a fixed placeholder before logging.
 */
package com.priratra.mozhao.util;

import android.util.Log;

public class LogUtil2 {

    /**
     * Public, so it can be set directly as well as through setEnabled. It defaults to false, so
     * nothing is logged until it is turned on.
     */
    public static boolean enabled;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void error(String tag, String msg) {
        if (enabled) {
            // The placeholders mean Log is never handed a null tag or message.
            if (tag == null) {
                tag = "no tag";
            }
            if (msg == null) {
                msg = "null";
            }
            Log.e(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            if (tag == null) {
                tag = "no tag";
            }
            if (msg == null) {
                msg = "null";
            }
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            if (tag == null) {
                tag = "no tag";
            }
            if (msg == null) {
                msg = "null";
            }
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (enabled) {
            if (tag == null) {
                tag = "no tag";
            }
            if (msg == null) {
                msg = "null";
            }
            Log.w(tag, msg);
        }
    }

}
