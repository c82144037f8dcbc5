/*
 * A view holding an animated float, percent, on a 0–360 scale and drawing one vertical line.
 * setPercent either clamps the value or animates it upward over 500 ms. It does so through a
 * single reused ValueAnimator whose updates store the value and invalidate. onDraw draws a
 * round-capped line down the left edge in the line colour whenever strokeWidth is positive, with
 * the stroke as wide as the view. It reads neither percent nor the track colour. Detaching cancels
 * an animation that is still running.
 */
package com.priratra.mozhao.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.priratra.mozhao.R;
import com.priratra.mozhao.util.LogUtil2;

public class FightingScoreIndicatorView extends View {

    private static final String TAG = FightingScoreIndicatorView.class.getSimpleName();

    /**
     * 得分角度
     */
    private float percent = 0.0f;

    private Paint paint;

    private int lineColor;
    private int backgroundColor;
    /**
     * Read only as a gate in onDraw: a value of 0 or less draws nothing.
     */
    private int strokeWidth;

    private Path trackPath, progressPath;
    /**
     * Null until the first animateTo creates it, and reused for every later animation.
     */
    private ValueAnimator animator;

    public FightingScoreIndicatorView(Context context) {
        this(context, null);
    }

    public FightingScoreIndicatorView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FightingScoreIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // fsi_trackColor is the background colour; the line colour defaults to black and the
        // stroke width to 1px.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FightingScoreIndicatorView, defStyleAttr, 0);
        lineColor = typedArray.getColor(R.styleable.FightingScoreIndicatorView_fsi_lineColor, Color.BLACK);
        backgroundColor = typedArray.getColor(R.styleable.FightingScoreIndicatorView_fsi_trackColor, 0xffF5F5F5);
        strokeWidth = typedArray.getDimensionPixelSize(R.styleable.FightingScoreIndicatorView_fsi_strokeWidth, 1);
        typedArray.recycle();
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        trackPath = new Path();
        progressPath = new Path();
    }

    /**
     * @param percent 角度 [0-360]
     */
    public void setPercent(float percent) {
        // A negative input sets 0 at once, with no animation and no invalidate. Above 360, it
        // animates to the raw input (not 360) while the current value is below 360, and otherwise
        // pins it to 360.
        if (percent < 0) {
            this.percent = 0;
        } else if (percent > 360) {
            if (this.percent < 360) {
                animateTo(percent);
            } else {
                this.percent = 360;
            }
        } else {
            // Within range, only an increase animates. For example, with a current value of 90, an
            // input of 45 changes nothing.
            if (this.percent < percent) {
                animateTo(percent);
            }
        }
    }

    private void animateTo(float percent) {
        // A running animation is cancelled first, so the new one starts from wherever the old one
        // had reached.
        if (animator != null) {
            if (animator.isRunning()) {
                animator.cancel();
            }
            animator.setFloatValues(this.percent, percent);
            animator.setDuration(500L);
            animator.setInterpolator(new LinearInterpolator());
            // Old listeners are cleared so that only one listener writes percent per frame.
            animator.removeAllUpdateListeners();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    FightingScoreIndicatorView.this.percent = (float) valueAnimator.getAnimatedValue();
                    LogUtil2.debug(TAG, "anim:" + FightingScoreIndicatorView.this.percent);
                    invalidate();
                }
            });
            animator.start();
        } else {
            // On the first call, the animator is created from the current value to the target with
            // the same timing and listener as the reuse path.
            animator = ValueAnimator.ofFloat(this.percent, percent);
            animator.setDuration(500L);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    FightingScoreIndicatorView.this.percent = (float) valueAnimator.getAnimatedValue();
                    LogUtil2.debug(TAG, "anim:" + FightingScoreIndicatorView.this.percent);
                    invalidate();
                }
            });
            animator.start();
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        LogUtil2.debug(TAG, "W:" + width + "---H:" + height);
        if (strokeWidth > 0) {
            // The stroke width is the view's width, and the line runs along x = 0. Only the right
            // half of the stroke falls inside the view, and the round caps extend half the width
            // past the top and bottom.
            paint.setStrokeWidth(width);
            paint.setColor(lineColor);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(0, 0, 0, height, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops further updates from writing percent and invalidating once the view is off the
        // window.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }
}
