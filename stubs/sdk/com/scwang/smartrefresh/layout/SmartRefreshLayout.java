// Stand-in for SmartRefreshLayout 1.x: a FrameLayout around its content; a downward drag at the top
// calls onRefresh, an upward drag at the bottom calls onLoadMore; finishRefresh/finishLoadMore end them.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private final int touchSlop;
    private final float triggerDistance;
    private OnRefreshLoadMoreListener listener;
    private boolean refreshing, loading;
    private float downY, travel;
    private int drag; // 0 none, 1 pulling down, -1 pulling up

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = 60 * getResources().getDisplayMetrics().density;
    }

    public RefreshLayout setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        post(() -> refreshing = false);
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        post(() -> loading = false);
        return this;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        View content = getChildAt(0);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = e.getY();
                drag = 0;
                super.dispatchTouchEvent(e);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = e.getY() - downY;
                if (drag == 0 && content != null && !refreshing && !loading) {
                    if (dy > touchSlop && !content.canScrollVertically(-1)) {
                        drag = 1;
                    } else if (dy < -touchSlop && !content.canScrollVertically(1)) {
                        drag = -1;
                    }
                    if (drag != 0) { // the content loses the gesture
                        MotionEvent cancel = MotionEvent.obtain(e);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (drag != 0) {
                    travel = drag > 0 ? Math.max(0, dy) : Math.min(0, dy);
                    // In this stub only the content moves, by half the drag, and no header or
                    // footer view is shown in the gap, unlike SmartRefreshLayout, which draws one
                    // there.
                    content.setTranslationY(travel / 2);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (drag != 0) {
                    boolean fire = e.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(travel) >= triggerDistance;
                    content.animate().translationY(0).start();
                    if (fire && drag > 0) {
                        refreshing = true;
                        if (listener != null) {
                            listener.onRefresh(this);
                        }
                    } else if (fire) {
                        loading = true;
                        if (listener != null) {
                            listener.onLoadMore(this);
                        }
                    }
                    drag = 0;
                    travel = 0;
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(e);
    }
}
