/*
 * Plays the KILL cover once, starting in the constructor. It inflates the cover layout, darkens
 * its background, sweeps the lighting image across and fades the dark background out, then tells
 * the listener. The sweep and the fade run in one AnimatorSet, and a handler post makes the
 * lighting image visible 300 ms in, when the sweep's start delay ends. Detaching clears the set's
 * listeners, cancels the set and drops pending posts.
 */
package com.priratra.mozhao.widgets;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.priratra.mozhao.R;
import com.priratra.mozhao.util.Utils;

/**
 * 对战模式 KILL 动画显示
 */

public class CoverFightingKillView extends FrameLayout {

    private static final String TAG = "CoverFightingKillView";

    private AnimatorSet animatorSet;
    private ObjectAnimator translationAnimator;
    private ValueAnimator bgAlphaAnimator;
    private RelativeLayout bgLayout;
    private ImageView killView;
    private ImageView lightingView;
    /**
     * Built in the constructor, so its posts run on the looper of the thread that creates the
     * view.
     */
    private Handler handler;
    /**
     * Read when the set ends, so it may be set any time before the fade finishes.
     */
    private OnKillFinishListener listener;

    public CoverFightingKillView(@NonNull Context context) {
        super(context);
        handler = new Handler();
        setupAnimations();
    }

    public CoverFightingKillView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler();
        setupAnimations();
    }

    public CoverFightingKillView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        handler = new Handler();
        setupAnimations();
    }

    public void setCoverFightingKillViewListener(OnKillFinishListener listener) {
        this.listener = listener;
    }

    private void setupAnimations() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        bgLayout = (RelativeLayout) inflater.inflate(R.layout.widget_cover_fighting_kill, this)
                .findViewById(R.id.bg_lighting);
        lightingView = (ImageView) findViewById(R.id.lighting);
        killView = (ImageView) findViewById(R.id.kill);

        animatorSet = new AnimatorSet();
        // Alpha 114 matches the fade's first value, (int) (0.45 * 255) = 114, so the background
        // does not jump when the fade begins.
        bgLayout.setBackgroundColor(Color.argb(114, 0, 0, 0));

        //kill出现动画
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(killView,
                View.SCALE_X, 0.0f, 6.0f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(killView,
                View.SCALE_Y, 0.0f, 6.0f);
        scaleXAnim.setDuration(300);
        scaleYAnim.setDuration(300);

        translationAnimator = ObjectAnimator.ofFloat(lightingView, View.TRANSLATION_X,
                -Utils.getScreenSize().first / 2, Utils.getScreenSize().first);
        translationAnimator.setStartDelay(300);
        translationAnimator.setDuration(500);
        translationAnimator.setInterpolator(new AccelerateInterpolator());

        //kill缩放动画
        ObjectAnimator scaleXAnimBack = ObjectAnimator.ofFloat(killView,
                View.SCALE_X, 6.0f, 1.0f);
        ObjectAnimator scaleYAnimBack = ObjectAnimator.ofFloat(killView,
                View.SCALE_Y, 6.0f, 1.0f);
        scaleXAnimBack.setDuration(300);
        scaleXAnimBack.setStartDelay(1500);
        scaleYAnimBack.setDuration(300);
        scaleYAnimBack.setStartDelay(1500);

        bgAlphaAnimator = ValueAnimator.ofFloat(0.45f, 0.0f);
        bgAlphaAnimator.setDuration(300);
        // The fade waits 1000 ms and lasts 300 ms, so it is the last part to finish, at about 1300
        // ms, which is when the set ends.
        bgAlphaAnimator.setStartDelay(1000);
        bgAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Rebuilds the black background on each frame with alpha = value * 255, truncated:
                // halfway through, 0.225 gives 57.
                bgLayout.setBackgroundColor(
                        Color.argb((int) ((float) animation.getAnimatedValue() * 255),
                                0, 0, 0));
            }
        });


        // The set ends once both the sweep and the fade are done.
        animatorSet.playTogether(translationAnimator, bgAlphaAnimator);
        animatorSet.start();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lightingView.setVisibility(VISIBLE);
            }
        }, 300);

        // Added after start, it still hears the end, which comes about 1.3 s later.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onFinished();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (translationAnimator != null) {
            translationAnimator.removeAllUpdateListeners();
        }
        // Listeners go first, so cancelling reports no finish for a cover already gone.
        animatorSet.removeAllListeners();
        animatorSet.cancel();
        // Passing null removes every pending post, including the lighting reveal if detach comes
        // within 300 ms.
        handler.removeCallbacksAndMessages(null);
    }

    public interface OnKillFinishListener {
        void onFinished();
    }
}
