/*
 * Draws a ring progress indicator: a filled background circle, a full ring, and an arc of progress
 * degrees that starts at the top (-90) and runs clockwise. Two paths set progress, and both share
 * one ValueAnimator. setProgress animates toward a target over 500 ms, while startAnimation sweeps
 * from 0 to 360 over the time given to setTotalTime. onMeasure fixes the size, centre, radius and
 * the oval that onDraw uses, so drawing relies on measurement having run.
 */
package com.priratra.mozhao.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.priratra.mozhao.R;
import com.priratra.mozhao.util.LogUtil2;

/**
 * 用于显示圆环形进度条的控件
 */

public class CircleProgressBar extends View {

    private static final String TAG = CircleProgressBar.class.getSimpleName();

    private Paint bgPaint;
    private Paint ringPaint;
    private Paint progressPaint;
    private Paint trackPaint;
    /**
     * Starts as the pr_radius attribute, or 0 from the one-argument constructor, and sets the
     * stroke width and the default size; onMeasure then replaces it with 80% of half the width.
     */
    private int radius;
    private int bgColor = Color.BLACK;
    private int trackColor;
    private int ringColor;
    private int progressColor = 0xFF818F99;

    private float startAngle;
    private float progress;
    private RectF oval;
    private float defaultWidth = 50;
    private int centerX;
    private int centerY;
    private ValueAnimator animator;
    /**
     * Length in ms of the full sweep in startAnimation; 0 or less makes startAnimation do nothing.
     */
    private long totalTime;

    public CircleProgressBar(Context context) {
        super(context);
        initPaints(context);
    }


    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // pr_circleColor is the track colour; the radius defaults to 40 px.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PercentageRing, defStyleAttr, 0);
        bgColor = typedArray.getColor(R.styleable.PercentageRing_pr_bgColor, Color.BLACK);
        trackColor = typedArray.getColor(R.styleable.PercentageRing_pr_circleColor, 0xFFF5F5F5);
        ringColor = typedArray.getColor(R.styleable.PercentageRing_pr_ringColor, 0xFFF5F5F5);
        radius = (int) typedArray.getDimension(R.styleable.PercentageRing_pr_radius, 40.0f);
        typedArray.recycle();
        initPaints(context);
    }

    private void initPaints(Context context) {
        startAngle = -90;
        progress = 0;
        bgPaint = new Paint();
        bgPaint.setColor(bgColor);

        ringPaint = new Paint();
        trackPaint = new Paint();
        trackPaint.setColor(trackColor);

        ringPaint.setAntiAlias(true);
        ringPaint.setColor(ringColor);
        ringPaint.setStyle(Paint.Style.STROKE);
        // Stroke width is fixed here from the attribute radius, before onMeasure changes radius: a
        // radius of 40 gives a 6 px stroke.
        ringPaint.setStrokeWidth((float) (radius * 0.15));

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth((float) (radius * 0.15));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions come from the width spec, so the view is always square.
        setMeasuredDimension(measureSize(widthMeasureSpec),
                measureSize(widthMeasureSpec));
        centerX = getMeasuredWidth() / 2;
        centerY = getMeasuredHeight() / 2;
        // Example: a measured width of 86 gives centerX 43 and radius 43 * 8 / 10 = 34 in integer
        // math, which leaves room for the stroke inside the view.
        radius = centerX * 8 / 10;

        oval = new RectF(centerX - radius,
                centerY - radius,
                centerX + radius,
                centerY + radius);
    }

    private int measureSize(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // Without an exact size, the view asks for a little more than the diameter: a radius
            // of 40 gives (int) (80 * 1.075) = 86, capped by the spec size under AT_MOST.
            result = (int) (radius * 2 * 1.075);
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background fills the whole view, with half the measured width as its radius.
        canvas.drawCircle(centerX, centerY, getMeasuredWidth() / 2, bgPaint);
        //画弧指示环
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        //画弧进度
        canvas.drawArc(oval, startAngle, progress, false, progressPaint);
    }

    /**
     * Used only by startAnimation; animateProgress attaches its own listeners.
     */
    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        }
    };


    public void setProgress(float progress) {
        // A negative target sets 0 directly. A target of 360 or more animates from the current
        // value only while that value is below 360; otherwise progress is pinned at 360. Other
        // targets animate only if they are above the current value, so 90 then 45 leaves 90, while
        // 90 then 180 runs from 90 to 180 over 500 ms.
        if (progress < 0) {
            this.progress = 0;
        } else if (progress >= 360) {
            if (this.progress < 360) {
                animateProgress(progress);
            } else {
                this.progress = 360;
                return;
            }
        } else if (this.progress < progress) {
            animateProgress(progress);
        }

    }

    private void animateProgress(float progress) {
        if (animator != null) {
            // A running animation is cancelled first, so the new one starts from the progress it
            // reached, and the old listeners are removed so that only one listener writes
            // progress.
            if (animator.isRunning()) {
                animator.cancel();
            }
            animator.setFloatValues(this.progress, progress);
            animator.setDuration(500);
            animator.setInterpolator(new LinearInterpolator());
            animator.removeAllUpdateListeners();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    CircleProgressBar.this.progress = (float) animation.getAnimatedValue();
                    LogUtil2.debug(TAG, "anim:" + CircleProgressBar.this.progress);
                    invalidate();
                }
            });
            animator.start();
        } else {
            animator = ValueAnimator.ofFloat(this.progress, progress);
            animator.setDuration(500);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    CircleProgressBar.this.progress = (float) animation.getAnimatedValue();
                    LogUtil2.debug(TAG, "anim:" + CircleProgressBar.this.progress);
                    invalidate();
                }
            });
            animator.start();
        }
    }

    public void setTotalTime(long time) {
        totalTime = time;
    }

    public void startAnimation() {
        if (totalTime <= 0) {
            return;
        }
        if (animator == null) {
            // Each branch builds a new 0-to-360 animator, so a start always restarts from an empty
            // ring rather than from the current progress.
            animator = ValueAnimator.ofFloat(0, 360);
            animator.setDuration(totalTime);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(updateListener);
            animator.start();
        } else if (animator != null) {
            if (animator.isRunning()) {
                animator.cancel();
                animator = ValueAnimator.ofFloat(0, 360);
                animator.setDuration(totalTime);
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(updateListener);
                animator.start();
            } else {
                animator = ValueAnimator.ofFloat(0, 360);
                animator.setDuration(totalTime);
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(updateListener);
                animator.start();
            }
        }
    }

    public void stopAnimation() {
        // Cancel leaves progress where it stopped; the ring is not reset.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the animator so that it no longer sets progress or invalidates a detached view.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }
}
