package com.priratra.mozhao.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class VerticalViewPager extends ViewPager {
    private static final String TAG = "VerticalViewPager";

    public VerticalViewPager(Context context) {
        super(context);
        initPageTransformer();
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPageTransformer();
    }

    private void initPageTransformer() {
        // 反向绘制顺序，使用自定义转换器
        setPageTransformer(true, new VerticalPageTransformer());
        // 设置是否滚动到边界仍继续
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    private class VerticalPageTransformer implements PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0f);
            } else if (position <= 1) { // [-1,1]
                view.setAlpha(1f);
                // under the current index :
                // pager 1 will set position to -1
                // pager 2 will set position to 0
                // pager 3 will set position to 1
                view.setTranslationX(view.getWidth() * -position);
                float yPosition = position * view.getHeight();
                view.setTranslationY(yPosition);
            } else {// (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0f);
            }
        }
    }

    // swap x and y (scaled to the view size) so vertical swipes drive the horizontal pager
    private MotionEvent mapTouchEvent(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();

        // Swaps the axes, scaled to the view size. On a 1080x1920 view, (540, 480) becomes (270,
        // 960). The event is changed in place, and a zero width or height before layout gives
        // non-finite coordinates.
        float newX = (ev.getY() / height) * width;
        float newY = (ev.getX() / width) * height;

        ev.setLocation(newX, newY);

        return ev;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean isIntercepted = super.onInterceptTouchEvent(mapTouchEvent(ev));
        // swap back so child views receive the original coordinates
        mapTouchEvent(ev);
        return isIntercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The event is left swapped here, because this pager is the final consumer.
        return super.onTouchEvent(mapTouchEvent(ev));
    }
}
