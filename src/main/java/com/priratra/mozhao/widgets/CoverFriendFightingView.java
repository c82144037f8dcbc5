/*
 * A full-screen cover that counts down three seconds and then tells a listener the count is over.
 * Construction inflates the layout and, on KitKat and later, shows the bar and sizes it to the
 * virtual bar height. It applies the asset typeface to the countdown text unless the device is
 * limited to system fonts, plays a sound and queues the first tick one second out. Each tick
 * lowers remainingSeconds, shows it and reposts itself on the same handler until the count ends.
 * Detaching the view drops any queued tick.
 */
package com.priratra.mozhao.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratra.mozhao.R;
import com.priratra.mozhao.util.DeviceUtil;
import com.priratra.mozhao.util.ScreenUtils;
import com.priratra.mozhao.util.SoundPlayer;

/**
 * 好友对战倒计时动画
 */
public class CoverFriendFightingView extends FrameLayout {

    private static final String TAG = CoverFriendFightingView.class.getSimpleName();



    protected Typeface typeface;
    /**
     * Seconds left. initView sets it to 3, and only the countdown task lowers it.
     */
    private int remainingSeconds;
    private TextView countdownText;


    public CoverFriendFightingView(@NonNull Context context) {
        super(context);
        initView();
    }

    public CoverFriendFightingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CoverFriendFightingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public interface TimeOverListener {
        void onTimeOver();
    }

    private TimeOverListener timeOverListener;

    /**
     * The report comes about three seconds after construction, so a listener set before then still
     * receives it. A null listener lets the end pass silently.
     */
    public void setTimeOverListener(TimeOverListener listener) {
        this.timeOverListener = listener;
    }

    /**
     * Built with no Looper argument, so it binds to the constructing thread's Looper. Ticks
     * therefore run on that thread, normally the main one, where changing the TextView is allowed.
     */
    private Handler handler = new Handler();
    /**
     * Counts 3 to 2, 1, 0. The third run shows 0, calls the listener and does not repost, which
     * ends the chain.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            remainingSeconds--;
            countdownText.setText(String.valueOf(remainingSeconds));
            if (remainingSeconds == 0) {
                if (timeOverListener != null) {
                    timeOverListener.onTimeOver();
                }
            } else {
                handler.postDelayed(countdownTask, 1000L);
            }
        }
    };

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_friendfighting_layout, this);
        // The bar is shown and resized only on KitKat and later. On older versions it keeps
        // whatever the layout file gives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View bar = view.findViewById(R.id.virtual_bar);
            bar.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    ScreenUtils.getVirtualBarHeight(getContext()));
            bar.setLayoutParams(lp);
        }
        typeface = Typeface.createFromAsset(getContext().getAssets(), "BitNano_v3_3.ttf");
        // This must be set before the first tick is posted, because the task decrements from this
        // value.
        remainingSeconds = 3;
        countdownText = (TextView) findViewById(R.id.brief_down);
        if (!DeviceUtil.isSystemFontOnly()) {
            countdownText.setTypeface(typeface);
        }
        // This post is the only one that starts the tick chain, so each instance runs one
        // countdown.
        handler.postDelayed(countdownTask, 1000L);
        // An empty click listener still marks the cover clickable, so taps are consumed here
        // instead of reaching views underneath.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        SoundPlayer.play();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A cover taken off before the count ends must not tick or report any more.
        handler.removeCallbacks(countdownTask);
    }
}
