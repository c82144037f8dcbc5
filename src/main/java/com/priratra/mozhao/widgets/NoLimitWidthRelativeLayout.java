/*
 * A RelativeLayout that ignores its parent's width limit and measures its children against a very
 * large AT_MOST width.
 */
package com.priratra.mozhao.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class NoLimitWidthRelativeLayout extends RelativeLayout {

    public NoLimitWidthRelativeLayout(Context context) {
        super(context);
    }

    public NoLimitWidthRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoLimitWidthRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // (1 << 29) - 1 is 536870911, which fits the 30-bit size field of a MeasureSpec. The
        // height spec is passed through unchanged.
        super.onMeasure(MeasureSpec.makeMeasureSpec((1 << 29) - 1, MeasureSpec.AT_MOST), heightMeasureSpec);
    }
}
