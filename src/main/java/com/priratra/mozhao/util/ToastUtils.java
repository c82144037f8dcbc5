/*
 * Shows text toasts on the main thread through one reused Toast with a custom TextView layout.
 * postToast and showToast store the text and duration in static fields and post showRunnable to a
 * main-looper Handler, so they can be called from any thread. The runnable creates the toast on
 * first use and afterwards only updates it. init must supply a context before the first post.
 * showResToast instead builds a standard toast on the calling thread.
 */
package com.priratra.mozhao.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.priratra.mozhao.R;

public class ToastUtils {

    public static final String TAG = "ToastUtils";
    private static Context context;
    private static String message;
    private static int duration = Toast.LENGTH_SHORT;
    private static Handler handler = new Handler(Looper.getMainLooper());
    private static Toast toast;
    private static TextView messageView;
    /**
     * Computed once, when the class loads, as 80% of getScreenSize().first, rounded; a value of
     * 1080 gives 864.
     */
    private static int maxWidth = Math.round(AndroidUtil.getScreenSize().first * 0.8f);
    private static Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            if (toast == null) {
                toast = new Toast(context);
                messageView = (TextView) LayoutInflater
                        .from(context)
                        .inflate(R.layout.wgt_toast_layout, null);
                messageView.setMaxWidth(maxWidth);
                toast.setView(messageView);
                toast.setGravity(Gravity.BOTTOM, 0, AndroidUtil.dipToPx(context, 60f));
            }
            // message is read when the runnable runs, so posts queued before it runs all show the
            // latest text. A duration set by showToast serves one toast, then it is short again.
            messageView.setText(message);
            toast.setDuration(duration);
            duration = Toast.LENGTH_SHORT;
            try {
                toast.show();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    };

    public static void init(Context context) {
        ToastUtils.context = context;
    }

    public static void showToast(String text, int duration) {
        ToastUtils.duration = duration;
        postToast(text);
    }

    public static void showResToast(int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void postToast(String message) {
        ToastUtils.message = message;
        handler.post(showRunnable);
    }
}
