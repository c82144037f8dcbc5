/*
 * An ImageView that darkens its image while pressed and turns taps into clicks through a
 * GestureDetector. On touch-down, a grey multiply filter goes on the drawable, or on the
 * background when there is no drawable. A single tap, a lift or a cancel clears it. Single taps
 * call performClick and long presses call performLongClick.
 */
package com.priratra.mozhao.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class FilterImageView extends ImageView implements GestureDetector.OnGestureListener {

    private GestureDetector gestureDetector;

    public FilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clearing on UP or CANCEL covers gestures that end without a single tap, such as a drag
        // or a long press.
        if ((event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_UP)) {
            clearPressFilter();
        }
        // The detector's answer is returned. Because onDown returns true, the down event is
        // consumed and the rest of the gesture keeps arriving here.
        return gestureDetector.onTouchEvent(event);// 处理一些基本触摸事件
    }

    private void applyPressFilter() {
        Drawable drawable = getDrawable();
        if (drawable == null)
            drawable = getBackground();
        if (drawable != null)
            drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
    }

    private void clearPressFilter() {
        Drawable drawable = getDrawable();
        if (drawable == null)
            drawable = getBackground();
        if (drawable != null)
            drawable.clearColorFilter();
    }

    @Override
    public boolean onDown(MotionEvent event) {
        applyPressFilter();
        // Returning true is what lets the detector claim the gesture and go on to report taps and
        // long presses.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        clearPressFilter();
        performClick();
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float vX, float vY) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float dX, float dY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        performLongClick();
    }
}
