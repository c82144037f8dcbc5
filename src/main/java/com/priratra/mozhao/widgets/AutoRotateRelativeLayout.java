/*
 * Spins the layout, together with its children, one full turn every 5 seconds at constant speed
 * while it is attached to a window.
 */
package com.priratra.mozhao.widgets;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

public class AutoRotateRelativeLayout extends RelativeLayout {

    private static final String TAG = "AutoRotateRelativeLayout";

    private ObjectAnimator rotateAnimator;

    public AutoRotateRelativeLayout(Context context) {
        super(context);
    }

    public AutoRotateRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoRotateRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new animator is built on each attach, so a view that is detached and attached again
        // starts over from 0 degrees.
        rotateAnimator = ObjectAnimator.ofFloat(this, "rotation", 0, 360);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setDuration(5000);
        rotateAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancel ends the endless repeat; without it the animator would keep running after the
        // view leaves the window.
        rotateAnimator.cancel();
    }
}
