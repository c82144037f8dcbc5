/*
 * Makes the image pulse while it is attached: it grows to 1.25 times its size around its centre
 * over 2 seconds, then shrinks back, endlessly.
 */
package com.priratra.mozhao.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

public class AutoScaleImageView extends ImageView {

    private static final String TAG = "AutoScaleImageView";

    private ScaleAnimation scaleAnimation;

    public AutoScaleImageView(Context context) {
        super(context);
    }

    public AutoScaleImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoScaleImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // RELATIVE_TO_SELF with 0.5 puts the pivot at the view's centre. Being a view animation,
        // it changes only the drawing, not the layout bounds or the touch area.
        scaleAnimation = new ScaleAnimation(1.0f, 1.25f, 1.0f,
                1.25f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(2000);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        // REVERSE makes each odd repeat run backwards, so one grow-and-shrink cycle takes 4000 ms.
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        startAnimation(scaleAnimation);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scaleAnimation != null) {
            scaleAnimation.cancel();
        }
    }
}
