/*
 * Draws a horizontal, pill-shaped progress bar: a translucent track filling the view, with a
 * gradient fill inset by innerWidth on every side whose right edge follows progress out of
 * maxProgress. Measuring takes the offered width and uses 10dp for the height unless the height is
 * fixed exactly. onSizeChanged rebuilds the vertical gradient for the new height, and onDraw
 * rebuilds both rounded paths on every frame. setProgress triggers a redraw; setInnerWidth does
 * not.
 */
package com.priratra.mozhao.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class CustomProgress extends View {

    private static final String TAG = CustomProgress.class.getSimpleName();

    /**
     * Reset and refilled in each onDraw, so they keep no shape between frames.
     */
    private Path trackPath, progressPath;

    private Paint trackPaint, progressPaint;

    private LinearGradient gradient;

    /**
     * Gap in pixels between the track edge and the fill, 2dp by default. It also moves where the
     * gradient ends.
     */
    private int innerWidth;

    private int viewWidth;
    private int viewHeight;

    /**
     * onDraw lowers anything above 100 to 100 and stores that back here.
     */
    private int progress = 50;

    /**
     * No setter exists, so the fill is always computed out of 100.
     */
    private int maxProgress = 100;

    public CustomProgress(Context context) {
        super(context);
        initPaints();
    }

    public CustomProgress(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public CustomProgress(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints(){
        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(0x33000000);
        progressPaint = new Paint();
        progressPaint.setColor(0xff1f74e3);
        progressPaint.setAntiAlias(true);
        innerWidth=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,2,getResources().getDisplayMetrics());
        trackPath=new Path();
        progressPath=new Path();
    }

    /**
     * Invalidates so onDraw recomputes the fill. Values above 100 are cut to 100 at draw time.
     */
    public void setProgress(int p){
        this.progress=p;
        invalidate();
    }

    /**
     * Neither invalidates nor rebuilds the gradient. The new inset appears on the next draw, and
     * the gradient end moves only at the next size change.
     */
    public void setInnerWidth(int inner){
        this.innerWidth=inner;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode=MeasureSpec.getMode(widthMeasureSpec);
        int heightMode=MeasureSpec.getMode(heightMeasureSpec);
        int widthSize=MeasureSpec.getSize(widthMeasureSpec);
        int heightSize=MeasureSpec.getSize(heightMeasureSpec);
        // EXACTLY and AT_MOST both take the offered width outright, while UNSPECIFIED yields a
        // width of 0.
        if (widthMode==MeasureSpec.EXACTLY||widthMode==MeasureSpec.AT_MOST){
            viewWidth=widthSize;
        }else{
            viewWidth=0;
        }
        // Only an EXACTLY height is kept. Otherwise the height is 10dp, for example 20px at a
        // density of 2.0.
        if (heightMode==MeasureSpec.AT_MOST||heightMode==MeasureSpec.UNSPECIFIED){
            viewHeight=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,getResources().getDisplayMetrics());
        }else{
            viewHeight=heightSize;
        }
        setMeasuredDimension(viewWidth,viewHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Vertical gradient from the top down to height minus innerWidth. The two colours blend
        // over the first 40% of that span, and CLAMP holds the second colour beyond it.
        gradient=new LinearGradient(0, 0,
                0, getMeasuredHeight() - innerWidth,
                new int[]{0xff54d2ff, 0xff1f74e3}, new float[]{0, 0.4f}, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width=getMeasuredWidth();
        int height=getMeasuredHeight();

        canvas.save();
        //绘制轨迹
        trackPath.reset();
        // Every one of the eight radii, an x and a y for each corner, is width/2 in integer
        // division.
        trackPath.addRoundRect(new RectF(0,0,width,height),
                new float[]{width/2, width/2, width/2,width/2,width/2,width/2, width/2,width/2},
                Path.Direction.CCW);
        canvas.drawPath(trackPath, trackPaint);
        canvas.restore();

        if(progress>100){
            progress=100;
        }
        //绘制进度
        int progressR=innerWidth+(width-innerWidth*2)*progress/maxProgress;
        // Fill right edge is innerWidth + (width - 2 * innerWidth) * progress / maxProgress in
        // integer math, multiplied first. Width 300, inset 6 and progress 50 give 150; 0 gives 6.
        progressPaint.setShader(gradient);
        canvas.save();
        progressPath.reset();
        // Fill rect from innerWidth to progressR across and innerWidth to height-innerWidth down.
        // Its radius is half the inner height, for example height 20 and inset 4 give radius 6.
        progressPath.addRoundRect(new RectF(innerWidth,innerWidth,progressR,height-innerWidth),
                new float[]{
                        (height-innerWidth*2)/2, (height-innerWidth*2)/2, (height-innerWidth*2)/2,
                        (height-innerWidth*2)/2,(height-innerWidth*2)/2,(height-innerWidth*2)/2,
                        (height-innerWidth*2)/2, (height-innerWidth*2)/2,
                },
                Path.Direction.CCW);
        canvas.drawPath(progressPath,progressPaint);
        canvas.restore();
    }
}
