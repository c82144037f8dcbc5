/*
 * Plays a looping video tied to a question, lets the user pick one of up to four answers, and
 * shows whether that answer was right. onCreate binds the views, builds the player and sound pool,
 * and calls loadData. loadData starts two asynchronous requests keyed by the bag id from the
 * "info" extra. The question response is stored in redpacketInfo and flows through
 * bindRedpacketInfo into showQuestions, which starts the video and fills the answer rows. Tapping
 * a row sends the 1-based choice through submitAnswer, whose response updates the counters and
 * reaches showAnswerResult. The answered flag limits that result to once per loaded question. A
 * screen-sized snapshot view can also be built off-screen and then saved or shared as an image.
 */
package com.priratra.mozhao.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaMeta;
import com.ksyun.media.player.KSYMediaPlayer;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.priratra.mozhao.R;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.bean.HomeVideoBean;
import com.priratra.mozhao.bean.VideoRedpacketInfo;
import com.priratra.mozhao.dialog.RedpacketResultDialog;
import com.priratra.mozhao.dialog.ShareDialog;
import com.priratra.mozhao.fragment.RewardListDialog;
import com.priratra.mozhao.util.AndroidUtil;
import com.priratra.mozhao.util.FileUtils;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.QrCodeUtil;
import com.priratra.mozhao.util.ScreenUtils;
import com.priratra.mozhao.util.TrustedHttpClients;
import com.priratra.mozhao.util.ToastUtils;
import com.priratra.mozhao.util.Utils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the back, publish, red-packet, question-toggle and four answer
 * views, and dispatches them by view id in onClick.
 */
public class VideoRedpacketActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "VideoRedpacketActivity";
    private View virtualBar;
    private RelativeLayout container;
    private ImageView backView;
    private CircleImageView avatarView;
    private TextView nicknameView;
    private TextView publishView;
    private LinearLayout viewersLayout;
    private TextView totalView;
    private TextView viewsView;
    private ImageView redpacketView;
    private LinearLayout questionsIndicatorLayout;
    private ImageView questionsIndicator;
    private TextView questionsTitleView;
    private LinearLayout questionsLayout;
    private RelativeLayout answer1Layout;
    private RelativeLayout answer2Layout;
    private RelativeLayout answer3Layout;
    private RelativeLayout answer4Layout;
    private TextView answer1Text;
    private TextView answer2Text;
    private TextView answer3Text;
    private TextView answer4Text;
    private ImageView answer1Indicator;
    private ImageView answer2Indicator;
    private ImageView answer3Indicator;
    private ImageView answer4Indicator;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    private KSYMediaPlayer mediaPlayer;
    private Surface surface;

    private HomeVideoBean videoBean;

    private SoundPool soundPool;
    private int successSoundId;
    private int failSoundId;
    /**
     * Set by the first showAnswerResult call and cleared only in onNewIntent. Any later answer
     * responses for the same question change no colours and open no dialog.
     */
    private boolean answered = false;
    /**
     * Wall-clock timestamps taken when the data source is set, when the player is prepared and
     * when the first frame renders. They are used only in the debug log as startup intervals.
     */
    private long showTime, preparedTime, dataSourceTime;

    /**
     * Kept so that onNewIntent and handleShareChoice can dismiss the list dialog that the
     * red-packet button opened.
     */
    private RewardListDialog rewardDialog;
    /**
     * Stays null until fetchRedpacket gets a code-200 response with data. Binding, the answer
     * clicks, the result check and the snapshot all read it.
     */
    private VideoRedpacketInfo redpacketInfo;

    /**
     * The order matters: the views are bound before their padding and listeners are set, and the
     * player exists before loadData. A fast response therefore finds a player to hand the video
     * to.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_redpacket_layout);

        // On KitKat and later, a spacer view is shown and sized to the navigation bar height so
        // the layout clears the system bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            virtualBar = findViewById(R.id.virtual_bar);
            virtualBar.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.getNavigationBarHeight(this));
            virtualBar.setLayoutParams(params);
        }

        // The bean may be null. In that case loadData makes no requests and the screen stays
        // empty.
        videoBean = (HomeVideoBean) getIntent().getSerializableExtra("info");

        container = (RelativeLayout) findViewById(R.id.container);
        backView = (ImageView) findViewById(R.id.back);
        avatarView = (CircleImageView) findViewById(R.id.avatar);
        nicknameView = (TextView) findViewById(R.id.nickname);
        publishView = (TextView) findViewById(R.id.publish);
        viewersLayout = (LinearLayout) findViewById(R.id.viewers_layout);
        totalView = (TextView) findViewById(R.id.total);
        viewsView = (TextView) findViewById(R.id.views);
        redpacketView = (ImageView) findViewById(R.id.redpacket);
        questionsIndicatorLayout = (LinearLayout) findViewById(R.id.questions_indicator_layout);
        questionsIndicator = (ImageView) findViewById(R.id.questions_indicator);
        questionsTitleView = (TextView) findViewById(R.id.questions_title);
        questionsLayout = (LinearLayout) findViewById(R.id.questions_layout);
        answer1Layout = (RelativeLayout) findViewById(R.id.answer_1_layout);
        answer2Layout = (RelativeLayout) findViewById(R.id.answer_2_layout);
        answer3Layout = (RelativeLayout) findViewById(R.id.answer_3_layout);
        answer4Layout = (RelativeLayout) findViewById(R.id.answer_4_layout);

        // Gives the answer rows larger padding on tall screens, where screen height plus
        // navigation bar height is at least twice the width. For example, a width of 1080 with a
        // height of 2000 plus a 160 bar gives 2160 ≥ 2160, so the rows get 23dp sides and 15dp top
        // and bottom. A height of 1920 with a 120 bar gives 2040 and keeps the layout defaults.
        if ((AndroidUtil.getScreenHeight(this) + AndroidUtil.getNavigationBarHeight(this)) >= AndroidUtil.getScreenWidth(this) * 2) {
            int paddingH = AndroidUtil.dipToPx(this, 23);
            int paddingV = AndroidUtil.dipToPx(this, 15);
            answer1Layout.setPadding(paddingH, paddingV, paddingH, paddingV);
            answer2Layout.setPadding(paddingH, paddingV, paddingH, paddingV);
            answer3Layout.setPadding(paddingH, paddingV, paddingH, paddingV);
            answer4Layout.setPadding(paddingH, paddingV, paddingH, paddingV);
        }

        answer1Text = (TextView) findViewById(R.id.answer_1);
        answer2Text = (TextView) findViewById(R.id.answer_2);
        answer3Text = (TextView) findViewById(R.id.answer_3);
        answer4Text = (TextView) findViewById(R.id.answer_4);
        answer1Indicator = (ImageView) findViewById(R.id.answer_1_indicator);
        answer2Indicator = (ImageView) findViewById(R.id.answer_2_indicator);
        answer3Indicator = (ImageView) findViewById(R.id.answer_3_indicator);
        answer4Indicator = (ImageView) findViewById(R.id.answer_4_indicator);

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        // The callback is added here, but it checks mediaPlayer for null, so a surface event that
        // arrives before the player is built below does nothing.
        surfaceView.setKeepScreenOn(true);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(surfaceCallback);

        // The player is built on the application context, not the activity. It is released only in
        // onDestroy.
        mediaPlayer = new KSYMediaPlayer.Builder(getApplicationContext()).build();
        mediaPlayer.setLooping(true);
        mediaPlayer.setScreenOnWhilePlaying(true);
        // On the first rendered frame, this records showTime, logs the timings, and picks the
        // scaling mode from the frame size. A 1280x720 video is wider than tall, so it is fitted
        // whole. A 720x1280 or square video fills the view and is cropped.
        mediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    LogUtil2.debug(TAG, "onInfo:i:" + what + "----i1:" + extra + "---w:" + mediaPlayer.getVideoWidth() + "---h:" + mediaPlayer.getVideoHeight());

                    showTime = System.currentTimeMillis();
                    KSYMediaMeta meta = KSYMediaMeta.parse(mediaPlayer.getMediaMeta());
                    if (meta != null) {
                        LogUtil2.debug(TAG, "DNS:" + meta.getAnalyzeDnsTime() + "---Connect:" + meta.getConnectTime() + "----First Data:" + meta.getFirstDataTime());
                        LogUtil2.debug(TAG, "set:" + dataSourceTime + "---prepared:" + preparedTime + "---show:" + showTime + "********" + (preparedTime - dataSourceTime) + "--" + (showTime - dataSourceTime));
                    }

                    //视频宽高比例值
                    if (mediaPlayer.getVideoWidth() > mediaPlayer.getVideoHeight()) {
                        mediaPlayer.setVideoScalingMode(KSYMediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    } else {
                        mediaPlayer.setVideoScalingMode(KSYMediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                    }
                }
                return false;
            }
        });
        // Errors are only logged, so a failed stream leaves the question and answers usable
        // without video.
        mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                LogUtil2.debug(TAG, "onError:i:" + what + "----i1:" + extra);
                return false;
            }
        });
        // Records only the prepare time for the startup log; no other state changes here.
        mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                preparedTime = System.currentTimeMillis();
            }
        });

        backView.setOnClickListener(this);
        publishView.setOnClickListener(this);
        redpacketView.setOnClickListener(this);
        questionsIndicatorLayout.setOnClickListener(this);
        answer1Layout.setOnClickListener(this);
        answer2Layout.setOnClickListener(this);
        answer3Layout.setOnClickListener(this);
        answer4Layout.setOnClickListener(this);

        // The sounds start loading before any data is fetched, so they are usually ready by the
        // time an answer result plays one.
        initSounds();

        loadData();
    }

    /**
     * Both requests run in parallel with no ordering between them. Either one may finish first,
     * and a failure of one does not affect the other.
     */
    private void loadData() {

        if (videoBean != null) {
            fetchRedpacket(videoBean.bag_id);

            fetchViewers(videoBean.bag_id);
        }
    }

    /**
     * Reuses this activity for a new "info" extra. The requests start first, but their UI work is
     * posted to the main thread and runs after this method returns. So reset() has already
     * returned the player to idle before showQuestions calls setDataSource again. Clearing
     * answered lets the new question show a result.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil2.debug(TAG, "onNewIntent");

        videoBean = (HomeVideoBean) intent.getSerializableExtra("info");
        loadData();

        if (rewardDialog != null && rewardDialog.isVisible()) {
            rewardDialog.dismiss();
        }

        mediaPlayer.reset();
        answered = false;
    }

    /**
     * The pool holds at most one stream, so only one of the success or fail sounds plays at a
     * time. load returns ids at once, while the audio decodes in the background.
     */
    private void initSounds() {
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        successSoundId = soundPool.load(this, R.raw.success, 0);
        failSoundId = soundPool.load(this, R.raw.fail, 0);
    }

    /**
     * Runs the request on OkHttp's worker thread and posts the parsing to the UI thread, because
     * bindRedpacketInfo touches views. Network failures, non-200 codes, a missing or empty "data"
     * field and malformed JSON all leave the screen unchanged, apart from a log line.
     */
    private void fetchRedpacket(int bagId) {
        OkHttpClient httpClient = TrustedHttpClients.getClient(this);
        String url = ApiUrls.buildUrl(ApiUrls.REDPACKET_INFO_URL + bagId);
        LogUtil2.debug(TAG, url);
        Request request = new Request.Builder().url(url).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil2.debug(TAG, "fail:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the worker thread because string() blocks until the whole
                // response has arrived.
                final String responseStr = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(responseStr)) {
                            LogUtil2.debug(TAG, "resp:" + responseStr);
                            try {
                                JSONObject jsonObject = new JSONObject(responseStr);
                                if (jsonObject.has("code") && jsonObject.getInt("code") == 200) {
                                    // getJSONObject throws JSONException when "data" is present
                                    // but is not an object. The catch below absorbs that, and
                                    // redpacketInfo keeps its old value.
                                    if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
                                        Gson gson = new Gson();
                                        redpacketInfo = gson.fromJson(jsonObject.getJSONObject("data").toString(), VideoRedpacketInfo.class);

                                        bindRedpacketInfo();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches only the first page of viewers and shows at most six avatars. The old icons are
     * removed first, so the refetch after a successful answer replaces the row instead of
     * appending to it.
     */
    private void fetchViewers(int bagId) {
        OkHttpClient httpClient = TrustedHttpClients.getClient(this);
        String url = ApiUrls.buildUrl(ApiUrls.VIEWERS_URL + bagId + "&page=1");
        LogUtil2.debug(TAG, url);
        Request request = new Request.Builder().url(url).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil2.debug(TAG, "fail:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseStr = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(responseStr)) {
                            LogUtil2.debug(TAG, "resp:" + responseStr);
                            try {
                                JSONObject jsonObject = new JSONObject(responseStr);
                                if (jsonObject.has("code") && jsonObject.getInt("code") == 200) {
                                    if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
                                        JSONObject dataObject = jsonObject.getJSONObject("data");
                                        if (dataObject.has("list") && dataObject.getJSONArray("list").length() > 0) {
                                            Gson gson = new Gson();
                                            ArrayList<VideoRedpacketInfo.User> viewers = gson.fromJson(dataObject.getString("list"), new TypeToken<ArrayList<VideoRedpacketInfo.User>>() {
                                            }.getType());

                                            // Caps the loop at six entries. Nine viewers give six
                                            // iterations, and four viewers give four.
                                            int count = 6;
                                            if (viewers.size() <= 6) {
                                                count = viewers.size();
                                            }

                                            viewersLayout.removeAllViews();
                                            for (int i = 0; i < count; i++) {
                                                VideoRedpacketInfo.User user = viewers.get(i);
                                                // Entries without an avatar are skipped and still
                                                // count toward the six. So six entries with two
                                                // blank avatars show four icons.
                                                if (!TextUtils.isEmpty(user.avatar)) {
                                                    CircleImageView imageView = new CircleImageView(VideoRedpacketActivity.this);
                                                    // Each icon is a 25dp square followed by a 5dp gap
                                                    // on its right.
                                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dipToPx(VideoRedpacketActivity.this, 25), Utils.dipToPx(VideoRedpacketActivity.this, 25));
                                                    params.rightMargin = Utils.dipToPx(VideoRedpacketActivity.this, 5);
                                                    imageView.setLayoutParams(params);
                                                    viewersLayout.addView(imageView);
                                                    Glide.with(VideoRedpacketActivity.this).load(user.avatar).into(imageView);
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Fills the header from the fetched info: an avatar and nickname only when non-empty, then the
     * play count and the claimed-count line. It then moves on to the video and answers through
     * showQuestions.
     */
    private void bindRedpacketInfo() {
        if (redpacketInfo != null) {
            if (redpacketInfo.userinfo != null) {
                if (!TextUtils.isEmpty(redpacketInfo.userinfo.avatar)) {
                    Glide.with(this).load(redpacketInfo.userinfo.avatar).into(avatarView);
                }
                if (!TextUtils.isEmpty(redpacketInfo.userinfo.nickname)) {
                    nicknameView.setText(redpacketInfo.userinfo.nickname);
                }
            }

            viewsView.setText(String.valueOf(redpacketInfo.play_num));
            // Builds the summary line from total_records and true_money. refreshTotalRecords uses
            // the same format, so both must change together.
            totalView.setText("已有" + redpacketInfo.total_records + "人领取" + redpacketInfo.true_money + "元");

            showQuestions();
        }
    }

    /**
     * Redraws only the summary line after submitAnswer has changed the counters. It leaves the
     * video and the answer rows untouched.
     */
    public void refreshTotalRecords() {
        if (redpacketInfo != null) {
            totalView.setText("已有" + redpacketInfo.total_records + "人领取" + redpacketInfo.true_money + "元");
        }
    }

    /**
     * Keeps the player's output tied to the current surface. surfaceCreated hands the holder to
     * the player, and surfaceChanged swaps in a new Surface only when the holder returns a
     * different one. On API 14 and later it releases the old one first.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(holder);
                mediaPlayer.setScreenOnWhilePlaying(true);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mediaPlayer != null) {
                Surface newSurface = holder.getSurface();
                if (surface != newSurface) {
                    if (surface != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        surface.release();
                    surface = newSurface;
                    mediaPlayer.setSurface(surface);
                }
            }
        }

        // Only drops the reference, so the next surfaceChanged sees its surface as new and passes
        // it to the player.
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mediaPlayer != null) {
                surface = null;
            }
        }
    };

    /**
     * Runs only when the player exists and the question has at least one choice. Without choices,
     * neither the video nor the answer rows change. The video is prepared asynchronously, and the
     * rows are filled without waiting for it.
     */
    private void showQuestions() {
        if (mediaPlayer != null && redpacketInfo != null && redpacketInfo.choose != null && redpacketInfo.choose.size() != 0) {
            LogUtil2.debug(TAG, "question:" + redpacketInfo.question);

            try {
                dataSourceTime = System.currentTimeMillis();
                // setDataSource needs an idle player. That holds on the first load, and after
                // onNewIntent has called reset.
                mediaPlayer.setDataSource(redpacketInfo.video_url);
                mediaPlayer.setLooping(true);
                mediaPlayer.setScreenOnWhilePlaying(true);
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Each case shows the first n rows and hides the rest, as in three choices showing
            // rows 1 to 3 and hiding row 4. Every shown row gets its normal background back and
            // its indicator hidden, which clears the marks left by a previous question. A list
            // longer than four matches no case and leaves the rows as they were.
            ArrayList<String> choose = (ArrayList<String>) redpacketInfo.choose;
            questionsTitleView.setText(redpacketInfo.question);
            switch (choose.size()) {
                case 1:
                    answer1Layout.setVisibility(View.VISIBLE);
                    answer1Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                    answer1Indicator.setVisibility(View.GONE);
                    answer1Text.setText(choose.get(0));

                    answer2Layout.setVisibility(View.GONE);
                    answer3Layout.setVisibility(View.GONE);
                    answer4Layout.setVisibility(View.GONE);
                    break;
                case 2:
                    answer1Layout.setVisibility(View.VISIBLE);
                    answer1Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                    answer1Indicator.setVisibility(View.GONE);
                    answer1Text.setText(choose.get(0));

                    answer2Layout.setVisibility(View.VISIBLE);
                    answer2Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                    answer2Indicator.setVisibility(View.GONE);
                    answer2Text.setText(choose.get(1));

                    answer3Layout.setVisibility(View.GONE);
                    answer4Layout.setVisibility(View.GONE);
                    break;
                case 3:
                    answer1Layout.setVisibility(View.VISIBLE);
                    answer1Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                    answer1Indicator.setVisibility(View.GONE);
                    answer1Text.setText(choose.get(0));

                    answer2Layout.setVisibility(View.VISIBLE);
                    answer2Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                    answer2Indicator.setVisibility(View.GONE);
                    answer2Text.setText(choose.get(1));

                    answer3Layout.setVisibility(View.VISIBLE);
                    answer3Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                    answer3Indicator.setVisibility(View.GONE);
                    answer3Text.setText(choose.get(2));

                    answer4Layout.setVisibility(View.GONE);
                    break;
                case 4:
                    answer1Layout.setVisibility(View.VISIBLE);
                    answer1Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                    answer1Indicator.setVisibility(View.GONE);
                    answer1Text.setText(choose.get(0));

                    answer2Layout.setVisibility(View.VISIBLE);
                    answer2Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                    answer2Indicator.setVisibility(View.GONE);
                    answer2Text.setText(choose.get(1));

                    answer3Layout.setVisibility(View.VISIBLE);
                    answer3Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                    answer3Indicator.setVisibility(View.GONE);
                    answer3Text.setText(choose.get(2));

                    answer4Layout.setVisibility(View.VISIBLE);
                    answer4Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                    answer4Indicator.setVisibility(View.GONE);
                    answer4Text.setText(choose.get(3));
                    break;
            }
        }
    }

    /**
     * Both answers are 1-based row numbers. If yourAnswer 3 equals answer 3, the success sound
     * plays and row 3 turns right. If yourAnswer is 2 and answer is 4, the fail sound plays, row 2
     * is marked wrong and row 4 right. The flag is set before any check, so even a call that fails
     * the info check uses up the single result.
     */
    private void showAnswerResult(int yourAnswer, int answer, final VideoRedpacketInfo.Reward reward) {
        if (!answered) {
            answered = true;
            if (redpacketInfo != null && redpacketInfo.choose != null && redpacketInfo.choose.size() > 0) {
                boolean right = false;
                if (yourAnswer == answer) {
                    soundPool.play(successSoundId, 1, 1, 0, 0, 1);
                    // A correct answer outside 1 to 4 marks no row, but the dialog below still
                    // opens.
                    if (answer == 1) {
                        answer1Layout.setBackgroundResource(R.drawable.bg_answer_right);
                        answer1Indicator.setVisibility(View.VISIBLE);
                        answer1Indicator.setBackgroundResource(R.drawable.icon_answer_right);
                    } else if (answer == 2) {
                        answer2Layout.setBackgroundResource(R.drawable.bg_answer_right);
                        answer2Indicator.setVisibility(View.VISIBLE);
                        answer2Indicator.setBackgroundResource(R.drawable.icon_answer_right);
                    } else if (answer == 3) {
                        answer3Layout.setBackgroundResource(R.drawable.bg_answer_right);
                        answer3Indicator.setVisibility(View.VISIBLE);
                        answer3Indicator.setBackgroundResource(R.drawable.icon_answer_right);
                    } else if (answer == 4) {
                        answer4Layout.setBackgroundResource(R.drawable.bg_answer_right);
                        answer4Indicator.setVisibility(View.VISIBLE);
                        answer4Indicator.setBackgroundResource(R.drawable.icon_answer_right);
                    }
                    right = true;
                } else {
                    soundPool.play(failSoundId, 1, 1, 0, 0, 1);

                    if (yourAnswer == 1) {
                        answer1Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                        answer1Indicator.setVisibility(View.VISIBLE);
                        answer1Indicator.setBackgroundResource(R.drawable.icon_answer_wrong);
                    } else if (yourAnswer == 2) {
                        answer2Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                        answer2Indicator.setVisibility(View.VISIBLE);
                        answer2Indicator.setBackgroundResource(R.drawable.icon_answer_wrong);
                    } else if (yourAnswer == 3) {
                        answer3Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                        answer3Indicator.setVisibility(View.VISIBLE);
                        answer3Indicator.setBackgroundResource(R.drawable.icon_answer_wrong);
                    } else if (yourAnswer == 4) {
                        answer4Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                        answer4Indicator.setVisibility(View.VISIBLE);
                        answer4Indicator.setBackgroundResource(R.drawable.icon_answer_wrong);
                    }

                    // The correct row is marked after the wrong one. So if both numbers ever
                    // pointed to the same row, the right styling would be the one left.
                    if (answer == 1) {
                        answer1Layout.setBackgroundResource(R.drawable.bg_answer_right);
                        answer1Indicator.setVisibility(View.VISIBLE);
                        answer1Indicator.setBackgroundResource(R.drawable.icon_answer_right);
                    } else if (answer == 2) {
                        answer2Layout.setBackgroundResource(R.drawable.bg_answer_right);
                        answer2Indicator.setVisibility(View.VISIBLE);
                        answer2Indicator.setBackgroundResource(R.drawable.icon_answer_right);
                    } else if (answer == 3) {
                        answer3Layout.setBackgroundResource(R.drawable.bg_answer_right);
                        answer3Indicator.setVisibility(View.VISIBLE);
                        answer3Indicator.setBackgroundResource(R.drawable.icon_answer_right);
                    } else if (answer == 4) {
                        answer4Layout.setBackgroundResource(R.drawable.bg_answer_right);
                        answer4Indicator.setVisibility(View.VISIBLE);
                        answer4Indicator.setBackgroundResource(R.drawable.icon_answer_right);
                    }
                }

                // The reward object from the server carries the outcome into the result dialog
                // under the "info" key.
                Bundle args = new Bundle();
                if (right) {
                    reward.right = true;
                } else {
                    reward.right = false;
                }
                args.putSerializable("info", reward);
                RedpacketResultDialog dialog = RedpacketResultDialog.newInstance(args);
                dialog.show(this);
            }
        }
    }

    /**
     * A user who is not logged in is sent to the login screen, and nothing is submitted. That
     * choice is not retried later. state is the tapped row number, and summary is the "s" value
     * from the fetched info.
     */
    private void submitAnswer(int bagId, final int state, String summary) {
        if (!UserManager.getInstance().isLogin()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        OkHttpClient httpClient = TrustedHttpClients.getClient(this);
        // The bag id, the 1-based choice and the summary are appended as extra query parameters
        // after the base answer URL.
        String url = ApiUrls.buildUrl(ApiUrls.ANSWER_URL) + "&bag_id=" + bagId + "&state=" + state + "&s=" + summary;
        LogUtil2.debug(TAG, url);
        Request request = new Request.Builder().url(url).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil2.debug(TAG, "fail:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseStr = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(responseStr)) {
                            LogUtil2.debug(TAG, "resp:" + responseStr);
                            try {
                                JSONObject jsonObject = new JSONObject(responseStr);
                                if (jsonObject.has("code") && jsonObject.getInt("code") == 200) {
                                    if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
                                        VideoRedpacketInfo.Reward reward = gson.fromJson(jsonObject.getString("data"), VideoRedpacketInfo.Reward.class);
                                        // A zero is_repeat adds one to total_records and any
                                        // positive get_money to true_money. For example, 10
                                        // records become 11. The viewer row is then reloaded with
                                        // the bag's bid. For a repeat, the counters and viewers
                                        // stay as they were, but the result below is still shown.
                                        if (reward.is_repeat == 0) {
                                            redpacketInfo.total_records = redpacketInfo.total_records + 1;
                                            if (reward.get_money > 0) {
                                                redpacketInfo.true_money = redpacketInfo.true_money + reward.get_money;
                                                // true_money is rounded to two places after adding
                                                // the reward. For example, 12.3 + 0.456 = 12.756,
                                                // which formats as "12.76" and parses back to 12.76.
                                                // With the ".00" pattern a value under 1 formats
                                                // without a leading zero: 0.456 becomes ".46", and
                                                // parseFloat reads that as 0.46. The point is fixed,
                                                // as parseFloat reads no locale's comma.
                                                DecimalFormat df = new DecimalFormat(".00", DecimalFormatSymbols.getInstance(Locale.US));
                                                redpacketInfo.true_money = Float.parseFloat(df.format(redpacketInfo.true_money));
                                            }
                                            refreshTotalRecords();
                                            fetchViewers(redpacketInfo.bid);
                                        }
                                        // The server's true_choose decides which row is marked
                                        // right. The local choice list is not used for this.
                                        showAnswerResult(state, reward.true_choose, reward);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Dispatches taps by view id. The answer rows pass their own row number to submitAnswer, so
     * the row order in the layout must match the order of the choices.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.back:
                finish();
                break;
            case R.id.publish:
                ToastUtils.postToast("敬请期待！");
                break;
            // Opens the reward list over a third of the screen height, such as 640 on a 1920-high
            // screen. The dialog is kept in rewardDialog for later dismissal.
            case R.id.redpacket: {
                Bundle args = new Bundle();
                args.putSerializable("info", redpacketInfo);
                rewardDialog = RewardListDialog.newInstance(args);
                rewardDialog.setDialogHeight(Utils.getScreenSize().second / 3);
                rewardDialog.show(getSupportFragmentManager(), "tag");
                break;
            }
            // Toggles the answer panel. The arrow image shows the direction the next tap will move
            // the panel.
            case R.id.questions_indicator_layout:
                if (questionsLayout.getVisibility() == View.VISIBLE) {
                    questionsLayout.setVisibility(View.GONE);
                    questionsIndicator.setImageResource(R.drawable.icon_questions_up);
                } else {
                    questionsLayout.setVisibility(View.VISIBLE);
                    questionsIndicator.setImageResource(R.drawable.icon_questions_down);
                }
                break;
            case R.id.answer_1_layout: {
                submitAnswer(redpacketInfo.bid, 1, redpacketInfo.s);
                break;
            }
            case R.id.answer_2_layout: {
                submitAnswer(redpacketInfo.bid, 2, redpacketInfo.s);
                break;
            }
            case R.id.answer_3_layout: {
                submitAnswer(redpacketInfo.bid, 3, redpacketInfo.s);
                break;
            }
            case R.id.answer_4_layout: {
                submitAnswer(redpacketInfo.bid, 4, redpacketInfo.s);
                break;
            }
        }
    }

    /**
     * Joins the type with the current milliseconds, so "img" at 1000 ms gives "img1000" and a null
     * type gives "1000".
     */
    private static String buildTransactionId(String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Logs every share event. A completed or cancelled share closes this activity, while an error
     * only logs and leaves it open.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
            LogUtil2.debug(TAG, "start-platform:" + platform.getName());
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            LogUtil2.debug(TAG, "result-platform:" + platform.getName());
            finish();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            LogUtil2.debug(TAG, "onerror-platform:" + platform.getName() + "---" + t.getMessage());
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            LogUtil2.debug(TAG, "oncancel-platform:" + platform.getName());
            finish();
        }
    };

    /**
     * Builds the share image from a view that is never added to the visible layout by this method.
     * It is measured to exactly the screen size, and its drawing cache is enabled so a bitmap can
     * be read from it. Callers must add it to the window and wait for a layout pass before calling
     * getDrawingCache. It shows a QR code, the question, the uploader's avatar and nickname, and
     * the current video frame.
     */
    private View createSnapshotView() {
        View snapshotView = View.inflate(this, R.layout.snapshoot_video_redpacket_layout, null);
        snapshotView.setDrawingCacheEnabled(true);

        Pair<Integer, Integer> size = Utils.getScreenSize();
        LogUtil2.debug(TAG, "w:" + size.first + "h:" + size.second);
        snapshotView.setLayoutParams(new ViewGroup.LayoutParams(size.first, size.second));
        snapshotView.measure(View.MeasureSpec.makeMeasureSpec(size.first, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size.second, View.MeasureSpec.EXACTLY));
        snapshotView.forceLayout();
        snapshotView.setVisibility(View.INVISIBLE);

        String appDownloadUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.priratra.mozhao";
        // The QR code is 60dp wide, with the app logo drawn in the centre at a 0.3 scale.
        Bitmap qrcode = QrCodeUtil.createQrCodeWithCenterImage(appDownloadUrl, AndroidUtil.dipToPx(this, 60), BitmapFactory.decodeResource(getResources(), R.drawable.icon_logo), 0.3f);
        ((ImageView) snapshotView.findViewById(R.id.qrcode)).setImageBitmap(qrcode);

        ((TextView) snapshotView.findViewById(R.id.hint)).setText("我制作的视频竞猜游戏，\n正在疯传，你敢来玩吗？");

        ((TextView) snapshotView.findViewById(R.id.title)).setText(redpacketInfo.question);

        // Unlike bindRedpacketInfo, this reads userinfo without a null check. The fetched info
        // must therefore include it before a snapshot is built.
        Glide.with(this).load(redpacketInfo.userinfo.avatar).into((ImageView) snapshotView.findViewById(R.id.avatar));

        ((TextView) snapshotView.findViewById(R.id.nickname)).setText(redpacketInfo.userinfo.nickname);

        ((ImageView) snapshotView.findViewById(R.id.img)).setImageBitmap(mediaPlayer.getScreenShot());

        return snapshotView;
    }

    /**
     * Dismisses the reward list first, so that dialog must have been opened from the red-packet
     * button. Choice 1 saves the snapshot as a file, choice 0 opens the share sheet, and any other
     * value does nothing.
     */
    public void handleShareChoice(int choice) {
        rewardDialog.dismiss();
        if (choice == 1) {
            final View snapshotView = createSnapshotView();
            // The view is added at index 0, beneath the other children, so it gets laid out while
            // staying hidden. The 50 ms delay allows a layout pass before the drawing cache is
            // read.
            container.addView(snapshotView, 0);
            container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = snapshotView.getDrawingCache();
                    if (bitmap != null) {
                        LogUtil2.debug(TAG, "share:" + bitmap.getByteCount());
                        // extractThumbnail scales and centre-crops the capture to the screen size
                        // given by Utils.getScreenSize.
                        Bitmap output = ThumbnailUtils.extractThumbnail(bitmap, Utils.getScreenSize().first, Utils.getScreenSize().second);
                        LogUtil2.debug(TAG, "share:" + output.getByteCount());

                        // The snapshot is removed only when a bitmap was captured. With a null
                        // cache, the view stays in the container.
                        container.removeView(snapshotView);

                        FileUtils.saveBitmap(VideoRedpacketActivity.this, output);
                    }
                }
            }, 50);
        } else if (choice == 0) {
            showShareDialog();
        }
    }

    /**
     * Each choice in the share sheet builds and attaches a fresh snapshot, then branches after the
     * same 50 ms delay. Two choices send the image through the WeChat SDK, to a chat or to the
     * timeline. The QQ, Qzone and Weibo choices go through the Umeng ShareAction with
     * shareListener, which closes the activity when sharing finishes or is cancelled.
     */
    public void showShareDialog() {
        ShareDialog shareDialog = new ShareDialog();
        shareDialog.setOnShareSelectedListener(new ShareDialog.OnShareSelectedListener() {
            @Override
            public void onShareSelected(final int choice) {
                final View snapshotView = createSnapshotView();
                container.addView(snapshotView, 0);
                container.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (choice == ShareDialog.SHARE_WEIXIN) {
                            Bitmap bitmap = snapshotView.getDrawingCache();
                            if (bitmap != null) {
                                LogUtil2.debug(TAG, "share:" + bitmap.getByteCount());
                                Bitmap output = ThumbnailUtils.extractThumbnail(bitmap, Utils.getScreenSize().first, Utils.getScreenSize().second);

                                WXImageObject imgObj = new WXImageObject(output);

                                WXMediaMessage msg = new WXMediaMessage();
                                msg.mediaObject = imgObj;

                                SendMessageToWX.Req req = new SendMessageToWX.Req();
                                // A fresh transaction id tags the request with the "img" prefix
                                // and the current time.
                                req.transaction = buildTransactionId("img");
                                req.message = msg;
                                // The session scene sends the image to a chat. The next branch
                                // differs only in using the timeline scene.
                                req.scene = SendMessageToWX.Req.WXSceneSession;
                                IWXAPI api = WXAPIFactory.createWXAPI(VideoRedpacketActivity.this, "YOUR_WECHAT_APP_ID", false);
                                api.sendReq(req);
                            }
                        } else if (choice == ShareDialog.SHARE_FRIEND) {
                            Bitmap bitmap = snapshotView.getDrawingCache();
                            if (bitmap != null) {
                                LogUtil2.debug(TAG, "share:" + bitmap.getByteCount());
                                Bitmap output = ThumbnailUtils.extractThumbnail(bitmap, Utils.getScreenSize().first, Utils.getScreenSize().second);

                                LogUtil2.debug(TAG, "share:" + output.getByteCount());

                                WXImageObject imgObj = new WXImageObject(output);

                                WXMediaMessage msg = new WXMediaMessage();
                                msg.mediaObject = imgObj;

                                SendMessageToWX.Req req = new SendMessageToWX.Req();
                                req.transaction = buildTransactionId("img");
                                req.message = msg;
                                // The timeline scene posts the image to the user's own feed
                                // instead of a single chat.
                                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                                IWXAPI api = WXAPIFactory.createWXAPI(VideoRedpacketActivity.this, "YOUR_WECHAT_APP_ID", false);
                                api.sendReq(req);
                            }
                        } else if (choice == ShareDialog.SHARE_QQ) {
                            Bitmap bitmap = snapshotView.getDrawingCache();
                            if (bitmap != null) {
                                LogUtil2.debug(TAG, "share:" + bitmap.getByteCount());
                                Bitmap output = ThumbnailUtils.extractThumbnail(bitmap, Utils.getScreenSize().first, Utils.getScreenSize().second);

                                LogUtil2.debug(TAG, "share:" + output.getByteCount());
                                UMImage thumb = new UMImage(VideoRedpacketActivity.this, output);
                                // QUALITY tells the Umeng image to reduce its size by lowering
                                // quality rather than resolution.
                                thumb.compressStyle = UMImage.CompressStyle.QUALITY;

                                // The snapshot is removed before the share call starts, because
                                // shareListener may finish the activity once the share returns.
                                container.removeView(snapshotView);
                                new ShareAction(VideoRedpacketActivity.this).withMedia(thumb)
                                        .setPlatform(SHARE_MEDIA.QQ).setCallback(shareListener).share();
                            }
                        } else if (choice == ShareDialog.SHARE_QZONE) {
                            Bitmap bitmap = snapshotView.getDrawingCache();
                            if (bitmap != null) {
                                LogUtil2.debug(TAG, "share:" + bitmap.getByteCount());
                                Bitmap output = ThumbnailUtils.extractThumbnail(bitmap, Utils.getScreenSize().first, Utils.getScreenSize().second);

                                LogUtil2.debug(TAG, "share:" + output.getByteCount());
                                UMImage thumb = new UMImage(VideoRedpacketActivity.this, output);
                                thumb.compressStyle = UMImage.CompressStyle.QUALITY;

                                container.removeView(snapshotView);
                                new ShareAction(VideoRedpacketActivity.this).withMedia(thumb)
                                        .setPlatform(SHARE_MEDIA.QZONE).setCallback(shareListener).share();
                            }
                        } else if (choice == ShareDialog.SHARE_WEIBO) {
                            Bitmap bitmap = snapshotView.getDrawingCache();
                            if (bitmap != null) {
                                LogUtil2.debug(TAG, "share:" + bitmap.getByteCount());
                                Bitmap output = ThumbnailUtils.extractThumbnail(bitmap, Utils.getScreenSize().first, Utils.getScreenSize().second);

                                LogUtil2.debug(TAG, "share:" + output.getByteCount());
                                UMImage thumb = new UMImage(VideoRedpacketActivity.this, output);
                                thumb.compressStyle = UMImage.CompressStyle.QUALITY;

                                container.removeView(snapshotView);

                                new ShareAction(VideoRedpacketActivity.this).withMedia(thumb)
                                        .setPlatform(SHARE_MEDIA.SINA).setCallback(shareListener).share();
                            }
                        }
                    }
                }, 50);
            }
        });
        shareDialog.show(this);
    }

    /**
     * Releases the sound pool, then stops and releases the player and sets the field to null, so
     * surface callbacks that arrive late do nothing. On API 14 and later it also releases the last
     * Surface, and it unregisters the holder callback.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        soundPool.release();

        if (mediaPlayer != null) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (surface != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                surface.release();
            if (surfaceHolder != null) {
                surfaceHolder.removeCallback(surfaceCallback);
                surfaceHolder = null;
            }
        }
    }
}
