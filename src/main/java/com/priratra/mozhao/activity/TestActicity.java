/*
 * Each tap on the add button animates the indicator view's layout weight linearly from 0 to 5 over
 * five seconds and logs the value on every frame.
 */
package com.priratra.mozhao.activity;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratra.mozhao.R;
import com.priratra.mozhao.util.LogUtil2;

public class TestActicity extends BaseActivity  {

    private static final String TAG = TestActicity.class.getSimpleName();

    private RelativeLayout rootLayout;
    private TextView addButton;
    private View indicatorView;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_layout);
        rootLayout=findViewById(R.id.rl);
        addButton=findViewById(R.id.add);
        indicatorView =findViewById(R.id.in);
        // typeface is not declared here and comes from BaseActivity.
        addButton.setTypeface(typeface);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap creates a new animator, so a tap during a running animation starts a
                // second one that also writes the weight.
                ValueAnimator leftScoreIndicatorAnim = ValueAnimator.ofFloat(0, 5);
                leftScoreIndicatorAnim.setDuration(5000);
                leftScoreIndicatorAnim.setInterpolator(new LinearInterpolator());
                leftScoreIndicatorAnim.addUpdateListener(leftScoreIndicatorAnimListener);
                leftScoreIndicatorAnim.start();

            }
        });
    }

    private ValueAnimator.AnimatorUpdateListener leftScoreIndicatorAnimListener =
            new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    LogUtil2.debug(TAG,"leftScoreIndicatorAnimListener"+(float)valueAnimator.getAnimatedValue());
                    // The cast requires the indicator's parent to be a LinearLayout, because only
                    // there does weight affect its size.
                    LinearLayout.LayoutParams lps= (LinearLayout.LayoutParams)indicatorView.getLayoutParams();
                    lps.weight= (float) valueAnimator.getAnimatedValue();
                    // Setting the params back is what asks for a new layout pass; changing the
                    // weight field alone would not resize the view.
                    indicatorView.setLayoutParams(lps);
                }

            };

}
