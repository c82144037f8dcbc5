/*
 * Runs a timed revive quiz: a full-screen cover counts in, then questions are fetched from the
 * server and shown one at a time over a looping question video, with up to four answer buttons and
 * a per-question countdown. A Handler drives the countdown through countDownRunnable. Each tap
 * goes through handleAnswer, which marks the choice, records a QuestionResult and then moves to
 * the next question, offers one revive through the failed dialog, or uploads all results. The
 * upload reply opens a success or failed-over dialog, and its onResult callback opens the share
 * screen; a RESULT_OK from that screen after the revive offer replays the same question with a
 * fresh clock. Shared fields such as questionIndex, remainingTime, answered, timeLimitFailedShown
 * and dialogState tie these steps together, and network replies that touch them are posted back
 * through runOnUiThread.
 */
package com.priratra.mozhao.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaMeta;
import com.ksyun.media.player.KSYMediaPlayer;
import com.priratra.mozhao.R;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.bean.Question;
import com.priratra.mozhao.bean.QuestionResult;
import com.priratra.mozhao.dialog.AnswerOutDialog;
import com.priratra.mozhao.dialog.DialogListener;
import com.priratra.mozhao.dialog.TimeLimitFailedDialog;
import com.priratra.mozhao.dialog.TimeLimitFailedOverDialog;
import com.priratra.mozhao.dialog.TimeLimitSuccessDialog;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.util.AndroidUtil;
import com.priratra.mozhao.util.BitmapUtil;
import com.priratra.mozhao.util.DeviceUtil;
import com.priratra.mozhao.util.FileDownloader;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.TrustedHttpClients;
import com.priratra.mozhao.util.ToastUtils;
import com.priratra.mozhao.widgets.CircleProgressBar;
import com.priratra.mozhao.widgets.CoverReLiveView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own answer, close and panel clicks, dialog results and closes through
 * DialogListener, and finished video prefetches through FileDownloader, whose listener is set to
 * this activity in onCreate.
 */
public class ReLiveAnswerActivity extends BaseActivity implements View.OnClickListener, DialogListener, FileDownloader.DownloadListener {

    /**
     * Values kept in dialogState for the dialog now shown, and compared with the state passed to
     * onResult; 0 means no dialog is waiting on the share screen.
     */
    private static final int STATE_FAILED = 1;
    private static final int STATE_FAILED_OVER = 2;
    private static final int STATE_SUCCESS = 3;
    private static final String TAG = "ReLiveAnswerActivity";

    private RelativeLayout container;

    private KSYMediaPlayer mediaPlayer;

    private SurfaceHolder surfaceHolder;
    private Surface surface;
    private SurfaceView surfaceView;

    private ImageView closeButton;

    private LinearLayout questionsIndicatorLayout;
    private ImageView questionsIndicator;
    private TextView questionsTitle;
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

    private TextView countDownText;
    private CircleProgressBar countDownBar;
    /**
     * Main-thread handler for the countdown ticks and for the delayed step to the next question;
     * onNewIntent and onDestroy clear every callback on it.
     */
    private Handler handler = new Handler();

    /**
     * Seconds left for the current question. Each countdown tick shows it and then lowers it by
     * one; a correct answer or a revive resets it to the revive config time.
     */
    private int remainingTime;
    /**
     * Read once in onCreate only to give the progress bar its first total time.
     */
    private int configTime;

    private ImageView questionResult1;
    private ImageView questionResult2;
    private ImageView questionResult3;
    private ImageView questionResult4;
    private ImageView questionResult5;
    private ImageView questionResult6;
    private ImageView questionResult7;
    private ImageView questionResult8;

    /**
     * Questions of the current run in play order, indexed by questionIndex; restartRevive clears
     * it and loadQuestions fills it.
     */
    private ArrayList<Question> questions;
    private Question currentQuestion;

    private SoundPool soundPool;
    private int successSoundId;
    private int failSoundId;

    private CoverReLiveView coverView;
    /**
     * Sent with every question report; it stays 0 unless the starting intent carried a positive
     * "type", in which case the user's tag id replaces it.
     */
    private int tagId;

    private TimeLimitSuccessDialog successDialog;
    private TimeLimitFailedDialog failedDialog;
    private TimeLimitFailedOverDialog failedOverDialog;
    /**
     * Which dialog was shown last, one of the STATE_ values, so onActivityResult knows what the
     * share screen came back from; it is set back to 0 after a revive or a success.
     */
    private int dialogState;

    /**
     * Set once the revive offer has been shown in a run; after that, a second wrong answer or a
     * second timeout ends the run by uploading results instead. Only onNewIntent clears it.
     */
    private boolean timeLimitFailedShown;
    private int questionIndex;
    /**
     * True from a tap until playQuestion shows the next question, so a second tap on the same
     * question is ignored.
     */
    private boolean answered;

    /**
     * Set when a question starts playing and when it is answered; their difference is the
     * answer_time in milliseconds, e.g. play at 1000 and tap at 4200 give 3200.
     */
    private long questionStartTime;
    private long answerTime;
    /**
     * Player timing values gathered only for the debug log on first render.
     */
    private long showTime, preparedTime, setDataTime, dnsTime, connectTime, firstDataTime;
    /**
     * One entry per answered question in order. uploadResults sends the whole list, and a revive
     * drops the entry of the wrongly answered question before it replays.
     */
    private ArrayList<QuestionResult> questionResults = new ArrayList<>();

    /**
     * One tick per second. With a config time of 10: the first run shows 10 and leaves 9, the run
     * at 9 s shows 1 and leaves 0, and the run at 10 s shows 0 and takes the timeout path, so a
     * question gets the full configured number of seconds.
     */
    private Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            // The next tick is queued before the label changes; removing this runnable from the
            // handler is what stops the clock.
            if (remainingTime > 0) {
                handler.postDelayed(this, 1000);
                countDownText.setText(String.valueOf(remainingTime));
                remainingTime -= 1;
            } else {
                // At zero the runnable does not post itself again, so the clock stays stopped
                // until a revive or a new run posts it. The first timeout in a run shows the
                // revive offer; a timeout after that uploads the results as a failure.
                countDownText.setText(String.valueOf(remainingTime));
                if (timeLimitFailedShown) {
                    uploadResults(false);
                } else {
                    timeLimitFailedShown = true;
                    showTimeLimitFailedDialog(new Bundle());
                }
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relive_answer_layout);
        LogUtil2.debug(TAG, "onCreate");
        // The extra only works as a flag: 0 or a missing extra keeps tagId at 0, and any positive
        // value is swapped for the user's tag id.
        tagId = getIntent().getIntExtra("type", 0);
        if (tagId > 0) {
            tagId = UserManager.getInstance().getUser().getTag_id();
        }

        container = (RelativeLayout) findViewById(R.id.container);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        // The surface callback is added before the player exists; each callback method first
        // checks that mediaPlayer is not null.
        surfaceView.setKeepScreenOn(true);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(surfaceCallback);
        mediaPlayer = new KSYMediaPlayer.Builder(getApplicationContext()).build();
        // The question video loops until playQuestion loads the next one.
        mediaPlayer.setLooping(true);
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                // On the first rendered frame the timing values are taken from the media metadata
                // for logging, and the scaling mode is chosen from the frame shape.
                if (what == KSYMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    LogUtil2.debug(TAG, "onInfo:i:" + what + "----i1:" + extra + "---w:" + mediaPlayer.getVideoWidth() + "---h:" + mediaPlayer.getVideoHeight());
                    showTime = System.currentTimeMillis();
                    KSYMediaMeta meta = KSYMediaMeta.parse(mediaPlayer.getMediaMeta());
                    if (meta != null) {
                        dnsTime = meta.getAnalyzeDnsTime();
                        connectTime = meta.getConnectTime();
                        firstDataTime = meta.getFirstDataTime();
                        preparedTime = meta.getPrepareCostTime();
                        LogUtil2.debug(TAG, "DNS:" + meta.getAnalyzeDnsTime() + "---Connect:" + meta.getConnectTime() +
                                "----First Data:" + meta.getFirstDataTime() + "prepared:" + meta.getPrepareCostTime());
                        LogUtil2.debug(TAG, "set:" + setDataTime + "---prepared:" + preparedTime + "---show:" + showTime + "********" + (preparedTime - setDataTime) + "--" + (showTime - setDataTime));
                    }
                    // Landscape video is fitted inside the view and portrait video is fitted with
                    // cropping; e.g. 1280x720 gets SCALE_TO_FIT and 720x1280 gets
                    // SCALE_TO_FIT_WITH_CROPPING. Equal sides count as portrait.
                    if (mediaPlayer.getVideoWidth() > mediaPlayer.getVideoHeight()) {
                        mediaPlayer.setVideoScalingMode(KSYMediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    } else {
                        mediaPlayer.setVideoScalingMode(KSYMediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                    }
                    onVideoCodec(mediaPlayer.getMediaInfo().mMeta.getVideoCodec());
                }
                return false;
            }
        });

        mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                LogUtil2.debug(TAG, "onError:i:" + what + "----i1:" + extra);
                // A playback error reports the question being played to the server through the
                // same call used when an answer is given; returning false leaves the error to the
                // player's default handling.
                onPlayError(currentQuestion.getId());
                return false;
            }
        });

        mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                // Wall-clock time when preparing ends; when the first frame renders and the
                // metadata parses, it is replaced by the prepare cost read from the metadata.
                preparedTime = System.currentTimeMillis();
            }
        });


        closeButton = (ImageView) findViewById(R.id.close);

        countDownBar = (CircleProgressBar) findViewById(R.id.count_down_bar);
        countDownText = (TextView) findViewById(R.id.count_down);

        questionResult1 = (ImageView) findViewById(R.id.q_result_1);
        questionResult2 = (ImageView) findViewById(R.id.q_result_2);
        questionResult3 = (ImageView) findViewById(R.id.q_result_3);
        questionResult4 = (ImageView) findViewById(R.id.q_result_4);
        questionResult5 = (ImageView) findViewById(R.id.q_result_5);
        questionResult6 = (ImageView) findViewById(R.id.q_result_6);
        questionResult7 = (ImageView) findViewById(R.id.q_result_7);
        questionResult8 = (ImageView) findViewById(R.id.q_result_8);

        questionsIndicatorLayout = (LinearLayout) findViewById(R.id.questions_indicator_layout);
        questionsIndicator = (ImageView) findViewById(R.id.questions_indicator);
        questionsTitle = (TextView) findViewById(R.id.questions_title);
        questionsLayout = (LinearLayout) findViewById(R.id.questions_layout);

        answer1Layout = (RelativeLayout) findViewById(R.id.answer_1_layout);
        answer2Layout = (RelativeLayout) findViewById(R.id.answer_2_layout);
        answer3Layout = (RelativeLayout) findViewById(R.id.answer_3_layout);
        answer4Layout = (RelativeLayout) findViewById(R.id.answer_4_layout);
        // Long screens (at least 2:1) get more padding around the answers
        int fullHeight = AndroidUtil.getScreenHeight(this) + AndroidUtil.getStatusBarHeight(this);
        // Example: a width of 1080 gives 2160, so a screen height of 2088 plus a 72 px status bar
        // reaches it and the wider padding applies, while 1920 plus 72 does not.
        int doubleWidth = AndroidUtil.getScreenWidth(this) * 2;
        if (fullHeight >= doubleWidth) {
            int hPadding = AndroidUtil.dp2px(this, 23);
            int vPadding = AndroidUtil.dp2px(this, 15);
            answer1Layout.setPadding(hPadding, vPadding, hPadding, vPadding);
            answer2Layout.setPadding(hPadding, vPadding, hPadding, vPadding);
            answer3Layout.setPadding(hPadding, vPadding, hPadding, vPadding);
            answer4Layout.setPadding(hPadding, vPadding, hPadding, vPadding);
        }

        answer1Text = (TextView) findViewById(R.id.answer_1);
        answer2Text = (TextView) findViewById(R.id.answer_2);
        answer3Text = (TextView) findViewById(R.id.answer_3);
        answer4Text = (TextView) findViewById(R.id.answer_4);

        answer1Indicator = (ImageView) findViewById(R.id.answer_1_indicator);
        answer2Indicator = (ImageView) findViewById(R.id.answer_2_indicator);
        answer3Indicator = (ImageView) findViewById(R.id.answer_3_indicator);
        answer4Indicator = (ImageView) findViewById(R.id.answer_4_indicator);

        // All four answer rows, the close button and the question panel header go through onClick
        // below.
        closeButton.setOnClickListener(this);
        questionsIndicatorLayout.setOnClickListener(this);
        answer1Layout.setOnClickListener(this);
        answer2Layout.setOnClickListener(this);
        answer3Layout.setOnClickListener(this);
        answer4Layout.setOnClickListener(this);

        questions = new ArrayList<>();

        // typeface comes from the base activity; when the system font is used, the default face is
        // kept and only the size is set to 36 sp.
        if (!DeviceUtil.useSystemFont()) {
            countDownText.setTypeface(typeface);
        } else {
            countDownText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        }

        remainingTime = UserManager.getInstance().getUser().getRevive_config_time();
        configTime = UserManager.getInstance().getUser().getRevive_config_time();
        // The bar takes milliseconds, so a 10 second config becomes 10000.
        countDownBar.setTotalTime(configTime * 1000);

        initSounds();
        // The cover goes up last; no questions are loaded and no clock runs until its count-in
        // ends and restartRevive is called.
        initCoverView();

        // Prefetched videos come back through onDownloadComplete, which stores their local paths
        // on the matching questions.
        FileDownloader.getInstance().setListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each new intent adds another full-screen cover, and with it another count-in before the
        // run restarts. The clock, the answers and the used revive of the run before are dropped
        // first.
        handler.removeCallbacksAndMessages(null);
        // restartRevive does not reset questionIndex, so this is what makes a new run start again
        // from the first question.
        questionIndex = 0;
        questionResults.clear();
        remainingTime = UserManager.getInstance().getUser().getRevive_config_time();
        timeLimitFailedShown = false;
        initCoverView();
    }

    /**
     * Lays a full-screen cover over the quiz showing the number of revive questions. When its
     * count-in ends, the listener removes the view held in the coverView field at that moment and
     * starts the run through restartRevive.
     */
    private void initCoverView() {
        coverView = new CoverReLiveView(ReLiveAnswerActivity.this);
        coverView.setNum(UserManager.getInstance().getUser().getRevive_question_num());
        container.addView(coverView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        coverView.setTimeOverListener(new CoverReLiveView.TimeOverListener() {

            @Override
            public void onTimeOver() {
                container.removeView(coverView);
                restartRevive();
            }
        });

    }

    private void initSounds() {
        // One stream on the music stream; the two sound ids loaded here are played by handleAnswer
        // for right and wrong answers.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        successSoundId = soundPool.load(this, R.raw.success, 0);
        failSoundId = soundPool.load(this, R.raw.fail, 0);
    }

    /**
     * Posts the user id and token as a form and handles the reply on the main thread. Only code
     * 200 with non-empty data holding a question_list starts play; any other reply shape does
     * nothing, so the clock started by restartRevive keeps running.
     */
    private void loadQuestions() {
        OkHttpClient client = TrustedHttpClients.getClient(this);
        RequestBody requestBody = new FormBody.Builder()
                .add("user_id", String.valueOf(UserManager.getInstance().getUser().getUser_id()))
                .add("token", UserManager.getInstance().getUser().getToken()).build();
        LogUtil2.debug(TAG, ApiUrls.buildUrl(ApiUrls.REVIVE_QUESTIONS));
        Request request = new Request.Builder()
                .url(ApiUrls.buildUrl(ApiUrls.REVIVE_QUESTIONS))
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Without questions the clock is stopped, so it cannot end in the revive offer.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.removeCallbacks(countDownRunnable);
                        countDownBar.stopAnimation();
                        ToastUtils.showToast("当前无网络，请检查网络！", Toast.LENGTH_SHORT);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the OkHttp callback thread, and only the finished string is
                // handed to the main thread.
                final String resp = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil2.debug(TAG, "resp:" + resp);
                        if (!TextUtils.isEmpty(resp)) {
                            try {
                                JSONObject json = new JSONObject(resp);
                                if (json.has("code") && json.getInt("code") == 200) {
                                    if (json.has("data") && !TextUtils.isEmpty(json.getString("data"))) {
                                        if (json.getJSONObject("data").has("question_list")) {
                                            // The TypeToken gives Gson the element type of the
                                            // list, so each entry is built as a Question.
                                            ArrayList<Question> questionList = gson.fromJson(json.getJSONObject("data").getString("question_list"),
                                                    new TypeToken<ArrayList<Question>>() {
                                                    }.getType());
                                            // Appends to the list that restartRevive has just
                                            // cleared, so it holds only this reply.
                                            questions.addAll(questionList);
                                            // questionIndex is 0 here at the start of a run, so
                                            // the first question in the reply plays first.
                                            if (questionIndex < questions.size()) {
                                                currentQuestion = questions.get(questionIndex);
                                                playQuestion(currentQuestion);
                                            } else {
                                                // An empty list stops the clock, as a failed request does.
                                                handler.removeCallbacks(countDownRunnable);
                                                countDownBar.stopAnimation();
                                                ToastUtils.showToast("数据有误！", Toast.LENGTH_SHORT);
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtils.showToast("数据有误！", Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        });

    }

    @Override
    public void onClick(View view) {
        // The answer rows map to choice numbers 1 to 4, the same 1-based numbering as a question's
        // true_choose.
        switch (view.getId()) {
            case R.id.answer_1_layout:
                chooseAnswer(1);
                break;
            case R.id.answer_2_layout:
                chooseAnswer(2);
                break;
            case R.id.answer_3_layout:
                chooseAnswer(3);
                break;
            case R.id.answer_4_layout:
                chooseAnswer(4);
                break;
            case R.id.close:
                // Closing asks for confirmation through AnswerOutDialog; finishing the activity is
                // left to onClose.
                AnswerOutDialog.newInstance(new Bundle()).show(this);
                break;
            case R.id.questions_indicator_layout:
                // Toggles the question panel and flips the arrow icon to match.
                if (questionsLayout.getVisibility() == View.VISIBLE) {
                    questionsLayout.setVisibility(View.GONE);
                    questionsIndicator.setImageResource(R.drawable.icon_questions_up);
                } else {
                    questionsLayout.setVisibility(View.VISIBLE);
                    questionsIndicator.setImageResource(R.drawable.icon_questions_down);
                }
                break;
        }
    }

    /**
     * dialogState is set before the dialog shows so onActivityResult can tell what the share
     * screen came back from. Each dialog is created once, gets this activity as its listener, and
     * receives fresh arguments every time it is shown.
     */
    private void showTimeLimitFailedDialog(Bundle args) {
        dialogState = STATE_FAILED;
        if (failedDialog == null) {
            failedDialog = TimeLimitFailedDialog.newInstance();
            failedDialog.setDialogListener(this);
        }
        failedDialog.setArguments(args);
        failedDialog.show(this);
    }

    private void showTimeLimitFailedOverDialog(Bundle args) {
        dialogState = STATE_FAILED_OVER;
        if (failedOverDialog == null) {
            failedOverDialog = TimeLimitFailedOverDialog.newInstance();
            failedOverDialog.setListener(this);
        }
        failedOverDialog.setArguments(args);
        failedOverDialog.show(this);
    }

    private void showTimeLimitSuccessDialog(Bundle args) {
        dialogState = STATE_SUCCESS;
        if (successDialog == null) {
            successDialog = TimeLimitSuccessDialog.newInstance();
            successDialog.setListener(this);
        }
        successDialog.setArguments(args);
        successDialog.show(this);

    }

    @Override
    public void onResult(int state, Bundle result) {
        // Builds the share screen intent from the dialog state. The failed case passes the current
        // question text and caches a screenshot of the playing video through BitmapUtil. The
        // failed-over case passes the score both as shareContent and inside the copied bundle. A
        // state with no branch still opens the share screen, without a shareType.
        Intent shareIntent = new Intent();
        shareIntent.setClass(this, ShareReLiveActivity.class);
        if (state == STATE_SUCCESS) {
            shareIntent.putExtra("shareType", ShareReLiveActivity.SHARE_CARD_NUM);
            shareIntent.putExtras(result);
        } else if (state == STATE_FAILED) {
            shareIntent.putExtra("shareType", ShareReLiveActivity.SHARE_CARD_PROFILE);
            Bundle args = new Bundle();
            args.putString("question", questions.get(questionIndex).getQuestion());
            BitmapUtil.setCachedBitmap(mediaPlayer.getScreenShot());
            shareIntent.putExtras(args);
        } else if (state == STATE_FAILED_OVER) {
            shareIntent.putExtra("shareType", ShareReLiveActivity.SHARE_CARD_SCORE);
            int score = result.getInt("score", 0);
            shareIntent.putExtra("shareContent", score);
            shareIntent.putExtras(result);
        }
        // Request code 0; the outcome comes back through onActivityResult.
        startActivityForResult(shareIntent, 0);
    }

    @Override
    public void onClose() {
        // Called through DialogListener and ends the quiz screen; onDestroy then releases the
        // player and the sounds.
        finish();
    }

    /**
     * Only RESULT_OK from the share screen has an effect. After the revive share, the answer to
     * the failed question (none after a timeout) is dropped, the timer restarts from the full
     * limit, and the same question plays again so it can be answered anew.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (dialogState == STATE_FAILED) {
                // Example: at questionIndex 2 a wrong answer has made 3 entries, and 3 > 2, so
                // that entry goes; after a timeout only 2 entries exist, so nothing is removed.
                if (questionResults != null && questionResults.size() > questionIndex) {
                    questionResults.remove(questionResults.size() - 1);
                }
                dialogState = 0;
                failedDialog.dismiss();
                remainingTime = UserManager.getInstance().getUser().getRevive_config_time();
                // The clock was stopped either by handleAnswer removing the runnable or by the
                // zero tick not posting it again, so posting it here restarts it. The bar is
                // stopped before it is reset so its animation starts from the full time.
                handler.post(countDownRunnable);
                countDownBar.stopAnimation();
                countDownBar.setTotalTime(remainingTime * 1000);
                countDownBar.startAnimation();
                // questionIndex was not moved by the failure, so the failed question plays again;
                // playQuestion also clears answered and resets the answer rows.
                currentQuestion = questions.get(questionIndex);
                playQuestion(currentQuestion);
            } else if (dialogState == STATE_SUCCESS) {
                dialogState = 0;
            } else if (dialogState == STATE_FAILED_OVER) {

            }
        }
    }

    /**
     * Only a correct answer changes the marker: slot questionIndex grows from the default 12 dp to
     * 22 dp and shows the coin. Wrong answers keep the default marker, and an index outside 0 to 7
     * changes nothing.
     */
    private void setResultIcon(int questionIndex, boolean isTrue) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(AndroidUtil.dp2px(this, 22),
                AndroidUtil.dp2px(this, 22));
        layoutParams.topMargin = AndroidUtil.dp2px(this, 2);
        layoutParams.bottomMargin = AndroidUtil.dp2px(this, 2);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        if (questionIndex == 0) {
            if (isTrue) {
                questionResult1.setLayoutParams(layoutParams);
                questionResult1.setImageResource(R.drawable.icon_coin_relive);
            }
        } else if (questionIndex == 1) {
            if (isTrue) {
                questionResult2.setLayoutParams(layoutParams);
                questionResult2.setImageResource(R.drawable.icon_coin_relive);
            }
        } else if (questionIndex == 2) {
            if (isTrue) {
                questionResult3.setLayoutParams(layoutParams);
                questionResult3.setImageResource(R.drawable.icon_coin_relive);
            }
        } else if (questionIndex == 3) {
            if (isTrue) {
                questionResult4.setLayoutParams(layoutParams);
                questionResult4.setImageResource(R.drawable.icon_coin_relive);
            }
        } else if (questionIndex == 4) {
            if (isTrue) {
                questionResult5.setLayoutParams(layoutParams);
                questionResult5.setImageResource(R.drawable.icon_coin_relive);
            }
        } else if (questionIndex == 5) {
            if (isTrue) {
                questionResult6.setLayoutParams(layoutParams);
                questionResult6.setImageResource(R.drawable.icon_coin_relive);
            }
        } else if (questionIndex == 6) {
            if (isTrue) {
                questionResult7.setLayoutParams(layoutParams);
                questionResult7.setImageResource(R.drawable.icon_coin_relive);
            }
        } else if (questionIndex == 7) {
            if (isTrue) {
                questionResult8.setLayoutParams(layoutParams);
                questionResult8.setImageResource(R.drawable.icon_coin_relive);
            }
        }
    }

    /**
     * Starts a run after the cover: old questions and markers are cleared, the clock and bar
     * start, and only then are questions requested, so loading time counts against the first
     * question.
     */
    private void restartRevive() {
        questions.clear();
        resetQuestionResultIcons();
        handler.post(countDownRunnable);
        countDownBar.startAnimation();
        loadQuestions();
    }

    private void resetQuestionResultIcons() {
        // A single LayoutParams object is applied to all eight markers, giving each one the
        // default 12 dp size with 5 dp top and bottom margins.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(AndroidUtil.dp2px(this, 12),
                AndroidUtil.dp2px(this, 12));
        layoutParams.topMargin = AndroidUtil.dp2px(this, 5);
        layoutParams.bottomMargin = AndroidUtil.dp2px(this, 5);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        questionResult1.setLayoutParams(layoutParams);
        questionResult1.setImageResource(R.drawable.icon_coin_relive_default);
        questionResult2.setLayoutParams(layoutParams);
        questionResult2.setImageResource(R.drawable.icon_coin_relive_default);
        questionResult3.setLayoutParams(layoutParams);
        questionResult3.setImageResource(R.drawable.icon_coin_relive_default);
        questionResult4.setLayoutParams(layoutParams);
        questionResult4.setImageResource(R.drawable.icon_coin_relive_default);
        questionResult5.setLayoutParams(layoutParams);
        questionResult5.setImageResource(R.drawable.icon_coin_relive_default);
        questionResult6.setLayoutParams(layoutParams);
        questionResult6.setImageResource(R.drawable.icon_coin_relive_default);
        questionResult7.setLayoutParams(layoutParams);
        questionResult7.setImageResource(R.drawable.icon_coin_relive_default);
        questionResult8.setLayoutParams(layoutParams);
        questionResult8.setImageResource(R.drawable.icon_coin_relive_default);
    }

    private void chooseAnswer(int index) {
        // answered blocks further taps until playQuestion shows the next question, and nothing
        // is taken before the first question is shown.
        if (!answered && currentQuestion != null) {
            handleAnswer(currentQuestion, index);
        }
    }

    /**
     * Reports the question, records the answer time, then marks the rows: on a right answer only
     * the correct row turns green; on a wrong one the chosen row turns red and the correct row
     * green. It then stores a QuestionResult and decides the next step from the clock and the
     * outcome.
     */
    private void handleAnswer(Question question, int choose) {
        LogUtil2.debug(TAG, "index:" + questionIndex);
        // Every answered question is reported to the server, right or wrong, before the rows are
        // marked.
        reportQuestion(question.getId());
        answerTime = System.currentTimeMillis();
        answered = true;
        boolean isTrue;
        int trueChoose = question.getTrue_choose();
        if (choose == trueChoose) {
            isTrue = true;
            // Full volume on both channels, priority 0, no loop and normal speed.
            soundPool.play(successSoundId, 1, 1, 0, 0, 1);
            if (trueChoose == 1) {
                answer1Layout.setBackgroundResource(R.drawable.bg_answer_right);
                answer1Indicator.setVisibility(View.VISIBLE);
                answer1Indicator.setBackgroundResource(R.drawable.icon_answer_right);
            } else if (trueChoose == 2) {
                answer2Layout.setBackgroundResource(R.drawable.bg_answer_right);
                answer2Indicator.setVisibility(View.VISIBLE);
                answer2Indicator.setBackgroundResource(R.drawable.icon_answer_right);
            } else if (trueChoose == 3) {
                answer3Layout.setBackgroundResource(R.drawable.bg_answer_right);
                answer3Indicator.setVisibility(View.VISIBLE);
                answer3Indicator.setBackgroundResource(R.drawable.icon_answer_right);
            } else if (trueChoose == 4) {
                answer4Layout.setBackgroundResource(R.drawable.bg_answer_right);
                answer4Indicator.setVisibility(View.VISIBLE);
                answer4Indicator.setBackgroundResource(R.drawable.icon_answer_right);
            }
        } else {
            isTrue = false;
            soundPool.play(failSoundId, 1, 1, 0, 0, 1);
            if (choose == 1) {
                answer1Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                answer1Indicator.setVisibility(View.VISIBLE);
                answer1Indicator.setBackgroundResource(R.drawable.icon_answer_wrong);
            } else if (choose == 2) {
                answer2Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                answer2Indicator.setVisibility(View.VISIBLE);
                answer2Indicator.setBackgroundResource(R.drawable.icon_answer_wrong);
            } else if (choose == 3) {
                answer3Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                answer3Indicator.setVisibility(View.VISIBLE);
                answer3Indicator.setBackgroundResource(R.drawable.icon_answer_wrong);
            } else if (choose == 4) {
                answer4Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                answer4Indicator.setVisibility(View.VISIBLE);
                answer4Indicator.setBackgroundResource(R.drawable.icon_answer_wrong);
            }
            // The correct row is marked after the wrong one, so a wrong tap still shows which
            // choice was right.
            if (trueChoose == 1) {
                answer1Layout.setBackgroundResource(R.drawable.bg_answer_right);
                answer1Indicator.setVisibility(View.VISIBLE);
                answer1Indicator.setBackgroundResource(R.drawable.icon_answer_right);
            } else if (trueChoose == 2) {
                answer2Layout.setBackgroundResource(R.drawable.bg_answer_right);
                answer2Indicator.setVisibility(View.VISIBLE);
                answer2Indicator.setBackgroundResource(R.drawable.icon_answer_right);
            } else if (trueChoose == 3) {
                answer3Layout.setBackgroundResource(R.drawable.bg_answer_right);
                answer3Indicator.setVisibility(View.VISIBLE);
                answer3Indicator.setBackgroundResource(R.drawable.icon_answer_right);
            } else if (trueChoose == 4) {
                answer4Layout.setBackgroundResource(R.drawable.bg_answer_right);
                answer4Indicator.setVisibility(View.VISIBLE);
                answer4Indicator.setBackgroundResource(R.drawable.icon_answer_right);
            }
        }

        // Uses questionIndex before any advance, so the marker belongs to the question just
        // answered.
        setResultIcon(questionIndex, isTrue);
        QuestionResult questionResult = new QuestionResult();
        questionResult.setQuestion_id(currentQuestion.getId());
        questionResult.setUser_choose(choose);
        questionResult.setIs_true(isTrue ? 1 : 0);
        // Milliseconds from the moment playQuestion started this question to the tap.
        questionResult.setAnswer_time(answerTime - questionStartTime);
        questionResults.add(questionResult);

        // When the clock has already reached 0, the answer is recorded but this method takes no
        // further step; the countdown runnable decides what happens.
        if (remainingTime > 0) {
            if (isTrue) {
                // A right answer to the last question stops the clock and uploads the run as a
                // success.
                if (questionIndex == questions.size() - 1) {
                    handler.removeCallbacks(countDownRunnable);
                    uploadResults(true);
                } else {
                    // The countdown runnable stays posted, so the clock keeps ticking from the
                    // refilled time. The one-second delay leaves the marked rows visible, and that
                    // second already counts against the next question's clock; answered stays true
                    // during it, so taps are ignored.
                    remainingTime = UserManager.getInstance().getUser().getRevive_config_time();
                    countDownBar.setTotalTime(remainingTime * 1000);
                    countDownBar.startAnimation();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            questionIndex += 1;
                            currentQuestion = questions.get(questionIndex);
                            playQuestion(currentQuestion);
                        }
                    }, 1000);
                }
            } else {
                // The first wrong answer in a run stops the clock and offers the revive; a wrong
                // answer after the revive has been used stops the clock and uploads the run as a
                // failure.
                if (!timeLimitFailedShown) {
                    timeLimitFailedShown = true;
                    handler.removeCallbacks(countDownRunnable);
                    countDownBar.stopAnimation();
                    showTimeLimitFailedDialog(new Bundle());
                } else {
                    handler.removeCallbacks(countDownRunnable);
                    countDownBar.stopAnimation();
                    uploadResults(false);
                }
            }
        }
    }

    @Override
    public void onDownloadComplete(String videoUrl, String savePath) {
        // Stores the downloaded path on every question whose video URL matches. playQuestion only
        // uses it if it arrives before that question plays; an empty URL or path is ignored.
        if (!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(savePath)) {
            if (questions != null) {
                for (int i = 0; i < questions.size(); i++) {
                    Question question = questions.get(i);
                    if (question.getVideo_url().equals(videoUrl)) {
                        question.setVideo_local_uri(savePath);
                    }
                }
            }
        }
    }

    private void playQuestion(Question question) {
        // After onDestroy the player is gone, so a late delayed advance or network reply plays
        // nothing.
        if (mediaPlayer == null) {
            return;
        }
        LogUtil2.debug(TAG, "question:" + question.toString());
        questionStartTime = System.currentTimeMillis();
        // Taps are accepted again from here on, for the question now shown.
        answered = false;
        try {
            setDataTime = System.currentTimeMillis();
            // A player that already holds a data source is soft-reset before the new source is
            // set; a local prefetched file is preferred over the remote URL in both branches.
            if (!TextUtils.isEmpty(mediaPlayer.getDataSource())) {
                mediaPlayer.softReset();
                if (!TextUtils.isEmpty(question.getVideo_local_uri())) {
                    LogUtil2.debug(TAG, "local_uri:" + question.getVideo_local_uri());
                    mediaPlayer.setDataSource(question.getVideo_local_uri());
                } else {
                    LogUtil2.debug(TAG, "video_url:" + question.getVideo_url());
                    mediaPlayer.setDataSource(question.getVideo_url());
                }
            } else {
                if (!TextUtils.isEmpty(question.getVideo_local_uri())) {
                    mediaPlayer.setDataSource(question.getVideo_local_uri());
                } else {
                    mediaPlayer.setDataSource(question.getVideo_url());
                }
            }
            mediaPlayer.setLooping(true);
            mediaPlayer.setScreenOnWhilePlaying(true);
            // The display is set again for each question, so the new source renders on the current
            // surface holder.
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.prepareAsync();
            // Prefetches the next video, except when the next question is the last; e.g. with 8
            // questions, indexes 0 to 5 fetch questions 1 to 6, and question 7 streams from its
            // URL.
            if (questionIndex < questions.size() - 2) {
                FileDownloader.getInstance().download(questions.get(questionIndex + 1).getVideo_url());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        ArrayList<String> choose = (ArrayList<String>) question.getChoose();
        questionsTitle.setText(question.getQuestion());
        // Each shown row gets its normal background back, its marker hidden and its text set, and
        // rows past the number of choices are hidden. A choice count outside 1 to 4 leaves the
        // rows as they were.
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

    /**
     * Only logs the codec name reported on first render.
     */
    private void onVideoCodec(String codec) {
        LogUtil2.debug(TAG, "codec:" + codec);
    }

    private void onPlayError(int questionId) {
        reportQuestion(questionId);
    }

    /**
     * Sends the question id, user id and tagId as query parameters appended to the report URL, as
     * a GET. The reply is only logged and a failure is ignored, so no UI is touched and no
     * main-thread hop is needed.
     */
    private void reportQuestion(int questionId) {
        OkHttpClient client = TrustedHttpClients.getClient(this);
        String url = ApiUrls.buildUrl(ApiUrls.QUESTION_REPORT) + "&question_id="
                + questionId + "&user_id=" + String.valueOf(UserManager.getInstance().getUser().getUser_id()) + "&tag_id=" + tagId;
        LogUtil2.debug(TAG, "url:" + url);
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String resp = response.body().string();
                if (!TextUtils.isEmpty(resp)) {
                    LogUtil2.debug(TAG, resp);
                }
            }
        });
    }

    /**
     * Sends the user id, token and every recorded result as a JSON body. On a code 200 reply with
     * non-empty data, isTrue picks the success dialog (with see_num and the revive question count)
     * or the failed-over dialog (with see_num and true_num as the score).
     */
    private void uploadResults(final boolean isTrue) {
        QuestionResult.UploadQuestion uploadQuestion = new QuestionResult.UploadQuestion();
        uploadQuestion.setUser_id(UserManager.getInstance().getUser().getUser_id());
        uploadQuestion.setToken(UserManager.getInstance().getUser().getToken());
        uploadQuestion.setData(questionResults);
        OkHttpClient client = TrustedHttpClients.getClient(this);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gson.toJson(uploadQuestion));
        LogUtil2.debug(TAG, "data:" + gson.toJson(questionResults));
        LogUtil2.debug(TAG, ApiUrls.buildUrl(ApiUrls.REVIVE_UPLOAD));
        Request request = new Request.Builder()
                .url(ApiUrls.buildUrl(ApiUrls.REVIVE_UPLOAD))
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request only shows the no-network toast; no result dialog appears, so
                // the run stays on screen with its clock stopped.
                ToastUtils.showToast("当前无网络，请检查网络！", Toast.LENGTH_SHORT);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String resp = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil2.debug(TAG, "resp:" + resp);
                        if (!TextUtils.isEmpty(resp)) {
                            try {
                                JSONObject json = new JSONObject(resp);
                                if (json.has("code") && json.getInt("code") == 200) {
                                    if (json.has("data") && !TextUtils.isEmpty(json.getString("data"))) {
                                        JSONObject data = json.getJSONObject("data");
                                        // true_num and see_num default to 0 when the reply omits
                                        // them.
                                        int score = data.optInt("true_num", 0);
                                        int seeCount = data.optInt("see_num", 0);
                                        if (isTrue) {
                                            Bundle args = new Bundle();
                                            args.putInt("see", seeCount);
                                            args.putInt("num", UserManager.getInstance().getUser().getRevive_question_num());
                                            showTimeLimitSuccessDialog(args);
                                        } else {
                                            Bundle args = new Bundle();
                                            args.putInt("see", seeCount);
                                            args.putInt("score", score);
                                            showTimeLimitFailedOverDialog(args);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtils.showToast("数据有误！", Toast.LENGTH_SHORT);
                        }
                    }
                });

            }
        });
    }


    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            // The player is pointed at the surface holder as soon as it exists, in case a question
            // started before the surface was ready.
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.setScreenOnWhilePlaying(true);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mediaPlayer != null) {
                Surface surface = holder.getSurface();
                // Acts only when the holder hands out a different Surface object. The previous one
                // is released on API 14 and above before the player is switched to the new one.
                if (ReLiveAnswerActivity.this.surface != surface) {
                    if (ReLiveAnswerActivity.this.surface != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        ReLiveAnswerActivity.this.surface.release();
                    }
                    ReLiveAnswerActivity.this.surface = surface;
                    mediaPlayer.setSurface(ReLiveAnswerActivity.this.surface);

                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            if (mediaPlayer != null) {
                // The field is cleared without releasing the surface, so onDestroy will not
                // release it, and the next surfaceChanged takes the new surface without releasing
                // anything.
                surface = null;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows the same exit confirmation as the close button and consumes the key, so the
        // activity does not finish directly.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            AnswerOutDialog.newInstance(new Bundle()).show(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pending ticks and delayed advances are removed first, so none of them runs against a
        // destroyed screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        // Frees the sounds loaded in initSounds; the player is then stopped, released and nulled,
        // which also makes playQuestion and the surface callbacks do nothing.
        soundPool.release();
        if (mediaPlayer != null) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // Releases the surface last passed to the player, unless surfaceDestroyed has already
            // cleared the field.
            if (surface != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                surface.release();
            }

            if (surfaceHolder != null) {
                // Detaches the callback so the holder stops calling into this activity after
                // destruction.
                surfaceHolder.removeCallback(surfaceCallback);
                surfaceHolder = null;
            }
        }
    }
}
