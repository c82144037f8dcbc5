/*
 * A full-screen cover that counts down from three and then reports to a listener one tick after
 * showing zero. Construction inflates the layout, shows and sizes the bar to the virtual bar
 * height on KitKat and later, and applies the asset typeface to the countdown unless only system
 * fonts are allowed. It then uses the PingFang.ttf font from FontManager for the brief and number
 * texts when present, and requests its download when absent. A sound plays and the first tick is
 * queued one second out. The handler reposts the tick each second until the report, and detaching
 * the view removes any tick still queued.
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
import com.priratra.mozhao.storage.StoragePaths;
import com.priratra.mozhao.util.DeviceUtil;
import com.priratra.mozhao.util.FontManager;
import com.priratra.mozhao.util.ScreenUtils;
import com.priratra.mozhao.util.SoundPlayer;

import java.io.File;

public class CoverTimeLimitView extends FrameLayout {

    private static final String TAG = CoverTimeLimitView.class.getSimpleName();

    private TextView brief1Text1;
    private TextView brief1Text2;
    private TextView brief2Text;
    private TextView numText;
    private TextView briefDownText;

    protected Typeface typeface;
    /**
     * Set to 3 in initView and decremented once per tick. The task writes each new value into the
     * countdown text before testing it.
     */
    private int remainingSeconds;

    public CoverTimeLimitView(@NonNull Context context) {
        super(context);
        initView();
    }

    public CoverTimeLimitView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CoverTimeLimitView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public interface TimeOverListener {
        void onTimeOver();
    }

    private TimeOverListener timeOverListener;

    /**
     * The report comes about four seconds after construction, so a listener set in that time is
     * still called. A null listener means nothing happens at the end.
     */
    public void setTimeOverListener(TimeOverListener listener) {
        this.timeOverListener = listener;
    }

    /**
     * Bound to the constructing thread's Looper because no Looper is passed, so ticks and text
     * updates share that thread.
     */
    private Handler handler = new Handler();
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            remainingSeconds--;
            briefDownText.setText(String.valueOf(remainingSeconds));
            // The test is below zero, not equal to zero, so the runs go 2, 1, 0 and still repost.
            // The fourth run takes the count below zero, calls the listener and stops.
            if (remainingSeconds < 0) {
                if (timeOverListener != null) {
                    timeOverListener.onTimeOver();
                }
            } else {
                handler.postDelayed(countdownTask, 1000L);
            }
        }
    };

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_timelimit_layout, this);
        // The bar is made visible and given the virtual bar height only on KitKat and later.
        // Otherwise the layout's values stand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View bar = view.findViewById(R.id.virtual_bar);
            bar.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    ScreenUtils.getVirtualBarHeight(getContext()));
            bar.setLayoutParams(lp);
        }
        typeface = Typeface.createFromAsset(getContext().getAssets(), "BitNano_v3_3.ttf");
        // Must be set before the first post, because the tick decrements from it.
        remainingSeconds = 3;
        briefDownText = (TextView) findViewById(R.id.brief_down);
        if (!DeviceUtil.isSystemFontOnly()) {
            briefDownText.setTypeface(typeface);
        }
        brief1Text1 = (TextView) findViewById(R.id.brief_1_1);
        brief1Text2 = (TextView) findViewById(R.id.brief_1_2);
        brief2Text = (TextView) findViewById(R.id.brief_2);
        numText = (TextView) findViewById(R.id.num);
        // When FontManager reports the font present, it is loaded from StoragePaths.FONT_DIR and
        // set on the four texts. Otherwise a download is requested and these views keep their
        // default font, since nothing here reapplies it afterwards.
        if (FontManager.getInstance().hasFont("PingFang.ttf")){
            File file=new File(StoragePaths.FONT_DIR,"PingFang.ttf");
            Typeface pingfang=Typeface.createFromFile(file);
            brief1Text1.setTypeface(pingfang);
            brief1Text2.setTypeface(pingfang);
            brief2Text.setTypeface(pingfang);
            numText.setTypeface(pingfang);
        } else {
            FontManager.getInstance().downloadFont("PingFang.ttf");
        }
        // Only this post starts the tick chain, so each instance counts once.
        handler.postDelayed(countdownTask, 1000L);
        // The empty listener still makes the cover clickable, so touches are consumed here instead
        // of reaching what lies below.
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
