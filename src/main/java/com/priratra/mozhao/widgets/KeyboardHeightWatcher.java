/*
 * Reports the soft keyboard opening and closing by measuring the visible window height on every
 * global layout pass. Nothing happens until startListening attaches it, and release detaches it
 * and drops the listener. The first pass only records a baseline, and later passes report only
 * when the height has changed.
 */
package com.priratra.mozhao.widgets;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class KeyboardHeightWatcher implements ViewTreeObserver.OnGlobalLayoutListener {
    private View contentView;
    private int previousVisibleHeight = -1;
    private KeyboardListener listener;

    /**
     * Takes the first child of the activity's content frame, so the activity must already have its
     * content view set.
     */
    public KeyboardHeightWatcher(Activity activity, KeyboardListener listener) {
        this.listener = listener;
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
    }

    public void startListening() {
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void stopListening() {
        contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    public void release() {
        stopListening();
        listener = null;
    }

    @Override
    public void onGlobalLayout() {
        dispatchKeyboardState();
    }

    private void dispatchKeyboardState() {
        int visibleHeight = getVisibleHeight();

        if (previousVisibleHeight == -1) {
            previousVisibleHeight = visibleHeight;
            return;
        }

        if (visibleHeight == previousVisibleHeight) {
            return;
        }

        // A shrink of more than a quarter of the root height counts as a keyboard: root 1920 and
        // visible 1100 give 820 > 480, so it is shown; visible 1800 gives 120, so it is hidden.
        int rootHeight = contentView.getRootView().getHeight();
        int heightDiff = rootHeight - visibleHeight;
        if (heightDiff > rootHeight / 4) {
            if (listener != null) {
                listener.onKeyboardShown(visibleHeight);
            }
        } else {
            if (listener != null) {
                listener.onKeyboardHidden();
            }
        }
        previousVisibleHeight = visibleHeight;
    }

    private int getVisibleHeight() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        return rect.bottom - rect.top;
    }

    public interface KeyboardListener {
        void onKeyboardHidden();
        void onKeyboardShown(int visibleHeight);
    }
}
