/*
 * Shows the last-question banner. On construction it inflates a hint TextView and fills it with a
 * black two-line caption followed by a larger, separately coloured "X2". It then starts an
 * animation at once that grows the hint from 0.1 to 1.5 times its size while sliding it down. When
 * the animation ends, the listener is called 500 ms later, about 1.5 s after the view is built.
 */
package com.priratra.mozhao.widgets;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.priratra.mozhao.R;
import com.priratra.mozhao.util.AndroidUtil;
import com.priratra.mozhao.util.Utils;

/**
 * 对战模式 —— 最后一题动画显示
 */

public class AnimFightingLastQuestionView extends FrameLayout {

    private static final String TAG = "AnimFightingLastQuestionView";

    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the view.
     */
    private Handler handler;
    /**
     * Read only when the delayed callback runs, so it may be set any time before then.
     */
    private OnAnimFinishListener listener;

    public AnimFightingLastQuestionView(@NonNull Context context) {
        super(context);
        handler = new Handler();
        setupAnimation();
    }

    public AnimFightingLastQuestionView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler();
        setupAnimation();
    }

    public AnimFightingLastQuestionView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        handler = new Handler();
        setupAnimation();
    }

    public void setOnAnimFightingLastQuestionViewListener(OnAnimFinishListener listener) {
        this.listener = listener;
    }

    private void setupAnimation() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        //动画显示的文本提示
        TextView questionHint = (TextView) inflater.inflate(R.layout.widget_animfighting_last_question_hint, this).findViewById(R.id.question_hint);
        questionHint.setVisibility(VISIBLE);
        // 24sp is the base size; "X2" gets 48sp from its own span.
        questionHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        SpannableStringBuilder textBuilder = new SpannableStringBuilder();
        SpannableString questionStr = new SpannableString("最后一题\n得分");
        SpannableString scoreString = new SpannableString("X2");

        questionStr.setSpan(new ForegroundColorSpan(Color.parseColor("#FF000000")), 0, questionStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ColorStateList colorStateList = ColorStateList.valueOf(0xFFF9DA62);
        // With a null family and style NORMAL, the span changes only the size (48sp in px) and the
        // colour of "X2".
        scoreString.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, AndroidUtil.spToPx(getContext(), 48),
                        colorStateList, null), 0, scoreString.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // The builder keeps each part's spans, so the caption and "X2" keep their own styles
        // within one text.
        textBuilder.append(questionStr).append(scoreString);
        questionHint.setText(textBuilder);
        //动画提示框动画
        AnimatorSet hintAnimatorSet = new AnimatorSet();

        ObjectAnimator translationHintAnim = ObjectAnimator.ofFloat(questionHint,
                "translationY", 0, Utils.getScreenSize().second / 4);
        translationHintAnim.setDuration(1000);

        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(questionHint,
                "scaleX", 0.10f, 1.5f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(questionHint,
                "scaleY", 0.10f, 1.5f);

        // A duration set on the set applies to every child, so all three animations run for 1000
        // ms together on one decelerating curve.
        hintAnimatorSet.setDuration(1000);
        hintAnimatorSet.setInterpolator(new DecelerateInterpolator());
        hintAnimatorSet.play(scaleXAnim).with(scaleYAnim).with(translationHintAnim);
        hintAnimatorSet.start();
        // Added after start, it still gets the end callback, because the end comes on a later
        // frame.
        hintAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                //动画结束后延时通知监听者
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFinished();
                        }
                    }
                }, 500);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Callback for the end of the banner animation plus its 500 ms delay.
     */
    public interface OnAnimFinishListener {
        void onFinished();
    }
}
