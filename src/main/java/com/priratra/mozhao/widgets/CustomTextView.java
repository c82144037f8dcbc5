/*
 * A TextView whose three constructors each finish by setting the typeface to a font loaded from
 * the app's assets, so every inflation path ends with that font.
 */
package com.priratra.mozhao.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 自定义的TextView, 默认使用assets中的"BitNano_v3_3.ttf"字体
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
        // Runs after super, so it overrides any typeface the superclass set from XML attributes or
        // styles.
        applyAssetTypeface();
    }

    public CustomTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyAssetTypeface();
    }

    public CustomTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAssetTypeface();
    }

    private void applyAssetTypeface() {
        // The font file name is resolved relative to the assets root.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "BitNano_v3_3.ttf"));
    }
}
