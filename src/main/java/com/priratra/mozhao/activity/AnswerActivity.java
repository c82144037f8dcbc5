/*
 * Runs one timed quiz round. A full-screen cover counts down first. When it ends, the round clock
 * starts and the first page of questions is requested. Each question plays its video in a looping
 * KSYMediaPlayer on the SurfaceView and shows one to four choice rows. The first tap on a question
 * is scored against its correct choice, highlighted, reported and stored in results; one second
 * later the next question plays, or the next page is fetched. Pages append to one shared questions
 * list that questionIndex walks across. When the clock reaches zero, results are posted as JSON,
 * and the reply opens either a result dialog or a separate grade screen. FileDownloader prefetches
 * upcoming videos, and onDownloadComplete records their local paths on the matching questions.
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

import com.google.gson.reflect.TypeToken;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaMeta;
import com.ksyun.media.player.KSYMediaPlayer;
import com.priratra.mozhao.R;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.bean.CurrentRankInfo;
import com.priratra.mozhao.bean.Question;
import com.priratra.mozhao.bean.QuestionResult;
import com.priratra.mozhao.bean.RankUserInfo;
import com.priratra.mozhao.dialog.AnswerOutDialog;
import com.priratra.mozhao.dialog.ResultSurpassDialog;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.util.AndroidUtil;
import com.priratra.mozhao.util.DeviceUtil;
import com.priratra.mozhao.util.FileDownloader;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.TrustedHttpClients;
import com.priratra.mozhao.util.ToastUtils;
import com.priratra.mozhao.util.Utils;
import com.priratra.mozhao.widgets.CoverTimeLimitView;

import de.hdodenhof.circleimageview.CircleImageView;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerActivity extends BaseActivity implements View.OnClickListener, FileDownloader.DownloadListener {

    private static final String TAG = AnswerActivity.class.getSimpleName();
    private RelativeLayout container;
    private SurfaceView surfaceView;
    private Surface surface;
    private SurfaceHolder surfaceHolder;
    private KSYMediaPlayer mediaPlayer;
    private ImageView closeButton;
    private TextView countDownText;
    private LinearLayout questionsLayout;
    private TextView answer1Text;
    private TextView answer2Text;
    private TextView answer3Text;
    private TextView answer4Text;
    private RelativeLayout answer1Layout;
    private RelativeLayout answer2Layout;
    private RelativeLayout answer3Layout;
    private RelativeLayout answer4Layout;
    /**
     * One-based page number sent to the question list endpoint. The delayed advance in checkAnswer
     * bumps it before each further request, and onNewIntent sets it back to 1.
     */
    private int page = 1;
    /**
     * Built while the activity is constructed on the main thread, so every runnable posted to it
     * (the clock tick and the next-question advance) runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Seconds left in the round. It is seeded from the user info's time and lowered by one on each
     * tick of countdownRunnable.
     */
    private int countdownSeconds;
    private SoundPool soundPool;
    private int successSoundId;
    private int failSoundId;
    private RelativeLayout rightNumberLayout;
    private LinearLayout countLayout;
    private LinearLayout fightLayout;
    private CircleImageView avatar;
    private TextView nameText;
    private TextView scoreText;
    private int correctCount;
    /**
     * Stays null until the first question has been played, which is why onAnswerClicked ignores
     * taps before then.
     */
    private Question currentQuestion;
    /**
     * Position of the question on screen within questions. It counts across all appended pages
     * rather than within one page.
     */
    private int questionIndex;
    private ArrayList<Question> questions;
    private boolean requesting;
    private boolean pendingFlag;
    /**
     * Set on the first tap for a question and cleared by playQuestion, so at most one answer is
     * recorded per question.
     */
    private boolean answered;
    /**
     * Read from the "type" intent extra, with 0 when absent. It is sent with every request and
     * decides which result screen uploadResults opens.
     */
    private int tagId;
    /**
     * Set when a question starts playing. checkAnswer subtracts it from answerTime to get the
     * answer duration in milliseconds.
     */
    private long questionStartTime;
    private long answerTime;
    /**
     * Timestamps for the source being set, the player being prepared and the first frame being
     * rendered. They feed the debug logs only.
     */
    private long showTime, preparedTime, setSourceTime;
    private TextView questionsTitle;
    /**
     * Turned on when the clock runs out. After that, taps are ignored, and close and back no
     * longer show the exit dialog.
     */
    private boolean timeUp;
    private ImageView answer1Indicator;
    private ImageView answer2Indicator;
    private ImageView answer3Indicator;
    private ImageView answer4Indicator;
    private ImageView questionsIndicator;
    private LinearLayout questionsIndicatorLayout;
    /**
     * A new cover is created for every round, so this always refers to the most recent one.
     */
    private CoverTimeLimitView coverView;

    /**
     * Ticks once a second on handler. With countdownSeconds at 3, the ticks show 3, 2 and 1, each
     * leaving one fewer second behind, and the fourth tick shows 0 and uploads. The upload
     * therefore comes about N+1 seconds after the first tick.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (countdownSeconds > 0) {
                // Reposting happens only in this branch. The zero branch never reposts, so the
                // clock stops after it uploads once.
                handler.postDelayed(this, 1000);
                countDownText.setText(Utils.formatTime(countdownSeconds, false));
                countdownSeconds--;
            } else {
                countDownText.setText(Utils.formatTime(0, false));
                // Set before the upload starts, so any tap that arrives while the request is in
                // flight is already rejected.
                timeUp = true;
                uploadResults();
            }
        }
    };

    /**
     * One entry per answered question, in the order answered. The whole list is sent by
     * uploadResults and emptied by onNewIntent.
     */
    private ArrayList<QuestionResult> results = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_layout);
        LogUtil2.debug(TAG, "onCreate");

        // The same extra is read again in onNewIntent when the activity is reused for another
        // round.
        tagId = getIntent().getIntExtra("type", 0);
        container = findViewById(R.id.container);
        surfaceView = findViewById(R.id.surfaceView);
        surfaceView.setKeepScreenOn(true);

        surfaceHolder = surfaceView.getHolder();
        // The callback is registered before the player exists. Each of its methods checks
        // mediaPlayer for null before using it.
        surfaceHolder.addCallback(surfaceCallback);
        mediaPlayer = new KSYMediaPlayer.Builder(getApplicationContext()).build();
        // Looping keeps a short question video repeating until the next question replaces its
        // source.
        mediaPlayer.setLooping(true);
        mediaPlayer.setScreenOnWhilePlaying(true);

        // Only the first-rendered-frame event is acted on. It logs load timings and picks the
        // scaling mode from the video's shape.
        mediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                // 3: 视频开始渲染
                if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    LogUtil2.debug(TAG, "onInfo:i:" + what + "----i1:" + extra + "---w:" + mediaPlayer.getVideoWidth() + "---h:" + mediaPlayer.getVideoHeight());
                    showTime = System.currentTimeMillis();

                    // The parsed metadata may be null, so the timing log is skipped in that case.
                    KSYMediaMeta mediaMeta = KSYMediaMeta.parse(mediaPlayer.getMediaMeta());
                    if (null != mediaMeta) {
                        LogUtil2.debug(TAG, "DNS:" + mediaMeta.getAnalyzeDnsTime() + "---Connect:" + mediaMeta.getConnectTime() + "----First Data:" + mediaMeta.getFirstDataTime());
                        LogUtil2.debug(TAG, "set:" + setSourceTime + "---prepared:" + preparedTime + "---show:" + showTime + "********" + (preparedTime - setSourceTime) + "--" + (showTime - setSourceTime));
                    }

                    // 横屏视频完整显示，竖屏视频裁剪铺满
                    if (mediaPlayer.getVideoWidth() > mediaPlayer.getVideoHeight()) {
                        mediaPlayer.setVideoScalingMode(KSYMediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    } else {
                        mediaPlayer.setVideoScalingMode(KSYMediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                    }
                }
                return false;
            }
        });
        // Reports the question whose video failed to play, using the same report endpoint that
        // checkAnswer uses.
        mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                LogUtil2.debug(TAG, "onError:i:" + what + "----i1:" + extra);
                reportQuestion(currentQuestion.getId());
                return false;
            }
        });
        // Only records the time; it feeds the render-start log that compares it with
        // setSourceTime.
        mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                preparedTime = System.currentTimeMillis();
            }
        });

        closeButton = findViewById(R.id.close);
        countDownText = (TextView) findViewById(R.id.count_down);
        rightNumberLayout = findViewById(R.id.answer_right_layout);
        countLayout = findViewById(R.id.count_layout);
        fightLayout = findViewById(R.id.fight_layout);
        avatar = findViewById(R.id.avatar);
        nameText = findViewById(R.id.name);
        scoreText = findViewById(R.id.score);
        questionsIndicatorLayout = findViewById(R.id.questions_indicator_layout);
        questionsIndicator = findViewById(R.id.questions_indicator);
        questionsTitle = findViewById(R.id.questions_title);
        questionsLayout = findViewById(R.id.questions_layout);
        answer1Layout = findViewById(R.id.answer_1_layout);
        answer2Layout = findViewById(R.id.answer_2_layout);
        answer3Layout = findViewById(R.id.answer_3_layout);
        answer4Layout = findViewById(R.id.answer_4_layout);

        // 大屏时加大答案的内边距
        if (AndroidUtil.getScreenHeight(this) + AndroidUtil.getStatusBarHeight(this) >= AndroidUtil.getScreenWidth(this) * 2) {
            int paddingLeft = AndroidUtil.dp2px(this, 23.0f);
            int paddingTop = AndroidUtil.dp2px(this, 15.0f);
            answer1Layout.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
            answer2Layout.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
            answer3Layout.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
            answer4Layout.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
        }
        answer1Text = findViewById(R.id.answer_1);
        answer2Text = findViewById(R.id.answer_2);
        answer3Text = findViewById(R.id.answer_3);
        answer4Text = findViewById(R.id.answer_4);
        answer1Indicator = findViewById(R.id.answer_1_indicator);
        answer2Indicator = findViewById(R.id.answer_2_indicator);
        answer3Indicator = findViewById(R.id.answer_3_indicator);
        answer4Indicator = findViewById(R.id.answer_4_indicator);
        closeButton.setOnClickListener(this);
        questionsIndicatorLayout.setOnClickListener(this);
        answer1Layout.setOnClickListener(this);
        answer2Layout.setOnClickListener(this);
        answer3Layout.setOnClickListener(this);
        answer4Layout.setOnClickListener(this);
        questions = new ArrayList<>();

        // Phones get the shared custom typeface for the clock, while tablets keep the default face
        // with larger text and padding.
        if (!DeviceUtil.isTablet()) {
            countDownText.setTypeface(typeface);
        } else {
            countDownText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            countDownText.setPadding(AndroidUtil.dp2px(this, 10f), AndroidUtil.dp2px(this, 4f), AndroidUtil.dp2px(this, 10f), AndroidUtil.dp2px(this, 4f));
        }

        // 倒计时
        countdownSeconds = UserManager.getInstance().getUserInfo().getTime();
        // Both effects are loaded once per activity and reused by every round.
        loadSounds();

        // Registers this activity as the listener of the shared FileDownloader instance, so
        // finished prefetches arrive in onDownloadComplete.
        FileDownloader.getInstance().setListener(this);
        // 显示开始前的倒计时遮罩
        showCoverView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil2.debug(TAG, "onNewIntent");
        // The clock and a pending next question of the run before are dropped.
        handler.removeCallbacksAndMessages(null);
        tagId = intent.getIntExtra("type", 0);
        // Without this, the previous round's answers would be uploaded again with the new round's
        // results.
        results.clear();
        questions = new ArrayList<>();
        timeUp = false;
        answered = false;
        correctCount = 0;
        // A count of 0 hides the correct-answer layout.
        showCount(correctCount);
        page = 1;
        questionIndex = 0;
        // Re-read from the user info, so a changed time limit applies to the new round.
        countdownSeconds = UserManager.getInstance().getUserInfo().getTime();

        showCoverView();
    }

    /**
     * Overlays a full-size cover on the container. When the cover reports time over, it removes
     * itself, schedules the first clock tick and fetches the current page. The fetch and the clock
     * start together, so network delay is taken out of the round's time.
     */
    private void showCoverView() {
        coverView = new CoverTimeLimitView(this);
        container.addView(coverView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        coverView.setTimeOverListener(new CoverTimeLimitView.TimeOverListener() {
            @Override
            public void onTimeOver() {
                container.removeView(coverView);
                // The first tick comes one second later and shows the full starting count.
                handler.postDelayed(countdownRunnable, 1000);
                loadQuestions(page);
            }
        });
    }

    /**
     * 加载音频
     */
    private void loadSounds() {
        // With maxStreams set to 1, at most one of the two effects plays at a time.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        successSoundId = soundPool.load(this, R.raw.success, 0);
        failSoundId = soundPool.load(this, R.raw.fail, 0);
    }

    /**
     * Posts a form with user id, token, page and tag to the question list endpoint. A response
     * with code 200 and data.question_list is appended to questions. The question at questionIndex
     * is then played if the list has reached it.
     */
    private void loadQuestions(int page) {
        requesting = true;
        OkHttpClient httpClient = TrustedHttpClients.getClient(this);
        FormBody body = new FormBody.Builder()
                .add("user_id", String.valueOf(UserManager.getInstance().getUserInfo().getUser_id()))
                .add("token", UserManager.getInstance().getUserInfo().getToken())
                .add("page", String.valueOf(page))
                .add("tag_id", String.valueOf(tagId))
                .build();
        LogUtil2.debug(TAG, "page:" + page);
        LogUtil2.debug(TAG, "tag_id:" + tagId);
        LogUtil2.debug(TAG, ApiUrls.getUrl(ApiUrls.QUESTION_LIST));
        // OkHttp calls these callbacks on a background thread. The response is read there, but
        // parsing and UI work are moved to the UI thread.
        httpClient.newCall(new Request.Builder().url(ApiUrls.getUrl(ApiUrls.QUESTION_LIST)).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request only shows a toast. Nothing is appended, and the round clock
                // keeps running.
                ToastUtils.postToast("当前无网络，请检查网络！");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the background thread before the hop, because the string is
                // captured by the UI runnable.
                final String resp = response.body().string();
                requesting = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil2.debug(TAG, "resp:" + resp);
                        if (!TextUtils.isEmpty(resp)) {
                            try {
                                JSONObject jObject = new JSONObject(resp);
                                // Any other code, or a missing data or question_list field,
                                // changes nothing and plays nothing.
                                if (jObject.has("code") && jObject.getInt("code") == 200) {
                                    // If data is a non-empty string that is not a JSON object,
                                    // getJSONObject throws, and the catch below swallows it.
                                    if (jObject.has("data") && !TextUtils.isEmpty(jObject.getString("data"))) {
                                        if (jObject.getJSONObject("data").has("question_list")) {
                                            ArrayList<Question> pageQuestions = gson.fromJson(jObject.getJSONObject("data").getString("question_list"), new TypeToken<ArrayList<Question>>() {
                                            }.getType());
                                            questions.addAll(pageQuestions);
                                            // Pages are appended to one list, so questionIndex
                                            // counts across pages and is never reset here. After
                                            // page 2 of 10 arrives, index 9 is the last question
                                            // of page 1. An empty page past the last question
                                            // plays nothing, and the round runs out its clock.
                                            if (questionIndex < questions.size()) {
                                                currentQuestion = questions.get(questionIndex);
                                                playQuestion(currentQuestion);
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Only an empty body produces this toast. Malformed or unsuccessful
                            // replies are handled silently.
                            ToastUtils.postToast("数据有误！");
                        }
                    }
                });
            }
        });
    }

    /**
     * Draws the count as one digit image per character. For 12, the string "12" yields images for
     * 1 and then 2, placed side by side in countLayout.
     */
    private void showCount(int count) {
        if (count == 0) {
            rightNumberLayout.setVisibility(View.GONE);
        } else {
            rightNumberLayout.setVisibility(View.VISIBLE);
            // Earlier digits are cleared first, so that going from 9 to 10 does not leave the old
            // 9 beside the new digits.
            countLayout.removeAllViews();
            String countString = String.valueOf(count);
            for (int i = 0; i < countString.length(); i++) {
                ImageView imageView = new ImageView(AnswerActivity.this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Subtracting '0' turns each digit character into 0 through 9 for
                // getDigitResource.
                imageView.setImageResource(getDigitResource(countString.charAt(i) - '0'));
                countLayout.addView(imageView, params);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close:
                // After time is up, close does nothing here, since the result screen follows the
                // upload.
                if (!timeUp) {
                    AnswerOutDialog.newInstance(new Bundle()).show(this);
                }
                break;
            case R.id.answer_1_layout:
                onAnswerClicked(1);
                break;
            case R.id.answer_2_layout:
                onAnswerClicked(2);
                break;
            case R.id.answer_3_layout:
                onAnswerClicked(3);
                break;
            case R.id.answer_4_layout:
                onAnswerClicked(4);
                break;
            case R.id.questions_indicator_layout:
                // The arrow shows where the panel will move: up while the panel is hidden, down
                // while it is visible.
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
     * answerIndex is one-based (1 to 4), matching the row tapped and the numbering of
     * getTrue_choose.
     */
    private void onAnswerClicked(int answerIndex) {
        if (timeUp) {
            return;
        }
        // Only the first tap per question counts; later taps are ignored until the next question
        // plays. Nothing is taken before the first question is shown.
        if (!answered && currentQuestion != null) {
            checkAnswer(currentQuestion, answerIndex);
        }
    }

    /**
     * Maps a digit 0 to 9 to its drawable. Any other value falls through and returns 0. showCount
     * only passes digits of a non-negative count.
     */
    private int getDigitResource(int digit) {
        int resId = 0;
        switch (digit) {
            case 0:
                resId = R.drawable.digital_0;
                break;
            case 1:
                resId = R.drawable.digital_1;
                break;
            case 2:
                resId = R.drawable.digital_2;
                break;
            case 3:
                resId = R.drawable.digital_3;
                break;
            case 4:
                resId = R.drawable.digital_4;
                break;
            case 5:
                resId = R.drawable.digital_5;
                break;
            case 6:
                resId = R.drawable.digital_6;
                break;
            case 7:
                resId = R.drawable.digital_7;
                break;
            case 8:
                resId = R.drawable.digital_8;
                break;
            case 9:
                resId = R.drawable.digital_9;
                break;
        }
        return resId;
    }

    /**
     * Scores one tap. It reports the question, marks it answered, plays a sound, colours the rows,
     * schedules the advance one second later and appends a QuestionResult. Marking answered before
     * anything else makes further taps during that second no-ops.
     */
    private void checkAnswer(Question question, int answerIndex) {
        LogUtil2.debug(TAG, "index:" + questionIndex);
        // Each answered question is reported separately from the final upload. The reply is only
        // logged.
        reportQuestion(question.getId());
        answerTime = System.currentTimeMillis();
        answered = true;
        // Sent as is_true, where 1 means correct and 0 means wrong.
        int answerRight = 1;
        //判断回答的问题是否正确
        int rightIndex = question.getTrue_choose();
        // A correct tap raises the count shown on screen and turns only the chosen row to the
        // right style.
        if (answerIndex == rightIndex) {
            correctCount++;
            showCount(correctCount);
            soundPool.play(successSoundId, 1, 1, 0, 0, 1);
            if (rightIndex == 1) {
                answer1Layout.setBackgroundResource(R.drawable.bg_answer_right);
                answer1Indicator.setVisibility(View.VISIBLE);
                answer1Indicator.setBackgroundResource(R.drawable.icon_answer_right);
            } else if (rightIndex == 2) {
                answer2Layout.setBackgroundResource(R.drawable.bg_answer_right);
                answer2Indicator.setVisibility(View.VISIBLE);
                answer2Indicator.setBackgroundResource(R.drawable.icon_answer_right);
            } else if (rightIndex == 3) {
                answer3Layout.setBackgroundResource(R.drawable.bg_answer_right);
                answer3Indicator.setVisibility(View.VISIBLE);
                answer3Indicator.setBackgroundResource(R.drawable.icon_answer_right);
            } else if (rightIndex == 4) {
                answer4Layout.setBackgroundResource(R.drawable.bg_answer_right);
                answer4Indicator.setVisibility(View.VISIBLE);
                answer4Indicator.setBackgroundResource(R.drawable.icon_answer_right);
            }
        } else {
            answerRight = 0;
            soundPool.play(failSoundId, 1, 1, 0, 0, 1);
            if (answerIndex == 1) {
                answer1Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                answer1Indicator.setVisibility(View.VISIBLE);
                answer1Indicator.setBackgroundResource(R.drawable.icon_answer_wrong);
            } else if (answerIndex == 2) {
                answer2Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                answer2Indicator.setVisibility(View.VISIBLE);
                answer2Indicator.setBackgroundResource(R.drawable.icon_answer_wrong);
            } else if (answerIndex == 3) {
                answer3Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                answer3Indicator.setVisibility(View.VISIBLE);
                answer3Indicator.setBackgroundResource(R.drawable.icon_answer_wrong);
            } else if (answerIndex == 4) {
                answer4Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                answer4Indicator.setVisibility(View.VISIBLE);
                answer4Indicator.setBackgroundResource(R.drawable.icon_answer_wrong);
            }

            if (rightIndex == 1) {
                answer1Layout.setBackgroundResource(R.drawable.bg_answer_right);
                answer1Indicator.setVisibility(View.VISIBLE);
                answer1Indicator.setBackgroundResource(R.drawable.icon_answer_right);
            } else if (rightIndex == 2) {
                answer2Layout.setBackgroundResource(R.drawable.bg_answer_right);
                answer2Indicator.setVisibility(View.VISIBLE);
                answer2Indicator.setBackgroundResource(R.drawable.icon_answer_right);
            } else if (rightIndex == 3) {
                answer3Layout.setBackgroundResource(R.drawable.bg_answer_right);
                answer3Indicator.setVisibility(View.VISIBLE);
                answer3Indicator.setBackgroundResource(R.drawable.icon_answer_right);
            } else if (rightIndex == 4) {
                answer4Layout.setBackgroundResource(R.drawable.bg_answer_right);
                answer4Indicator.setVisibility(View.VISIBLE);
                answer4Indicator.setBackgroundResource(R.drawable.icon_answer_right);
            }
        }

        // 每10题记录一次日志
        if (questionIndex > 0 && questionIndex % 10 == 0) {
            LogUtil2.debug(TAG, "upload");
        }

        // The one-second delay leaves the highlight visible before the rows are reset. The
        // runnable is posted on handler, so onNewIntent's removeCallbacksAndMessages drops it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The next page is requested one question early. With 10 loaded, answering index 8
                // moves to index 9 and fetches page 2. Index 9 is then played by loadQuestions
                // once the new page has been appended, not here. If that page came back empty,
                // answering index 9 fetches the page after it for index 10.
                if (questionIndex >= questions.size() - 2) {
                    questionIndex++;
                    page++;
                    loadQuestions(page);
                } else {
                    questionIndex++;
                    currentQuestion = questions.get(questionIndex);
                    playQuestion(currentQuestion);
                }
            }
        }, 1000);

        QuestionResult questionResult = new QuestionResult();
        // currentQuestion is the same object passed in as question when the call comes from
        // onAnswerClicked.
        questionResult.setQuestion_id(currentQuestion.getId());
        questionResult.setUser_choose(answerIndex);
        questionResult.setIs_true(answerRight);
        // The answer time is measured from playQuestion to the tap. A question started at 10000 ms
        // and tapped at 13500 ms records 3500.
        questionResult.setAnswer_time(answerTime - questionStartTime);
        results.add(questionResult);
    }

    @Override
    public void onDownloadComplete(String url, String localPath) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(localPath) || questions == null)
            return;
        for (int i = 0; i < questions.size(); i++) {
            Question question = questions.get(i);
            if (question.getVideo_url().equals(url)) {
                question.setVideo_local_uri(localPath);
            }
        }
    }

    /**
     * 播放题目
     */
    private void playQuestion(Question question) {
        if (mediaPlayer == null) {
            return;
        }
        LogUtil2.debug(TAG, "question:" + question.toString());
        questionStartTime = System.currentTimeMillis();
        // Clearing answered re-enables taps for the new question.
        answered = false;
        try {
            setSourceTime = System.currentTimeMillis();
            // A source is already set from the second question on, so the player is soft-reset
            // before the new source is given. The first question uses the freshly built player
            // directly.
            if (!TextUtils.isEmpty(mediaPlayer.getDataSource())) {
                mediaPlayer.softReset();

                // A prefetched local file is preferred over streaming the URL.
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

            // Looping, screen-on and display are applied again for every question after the source
            // change.
            mediaPlayer.setLooping(true);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setDisplay(surfaceHolder);
            // prepareAsync returns at once. The prepared and render-start callbacks fire later and
            // fill in the timing fields.
            mediaPlayer.prepareAsync();

            // 下载后面的视频
            if (questionIndex < questions.size() - 2) {
                FileDownloader.getInstance().download(questions.get(questionIndex + 1).getVideo_url());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The cast needs getChoose to return an ArrayList at run time, or a ClassCastException is
        // thrown.
        ArrayList<String> answers = (ArrayList<String>) question.getChoose();
        questionsTitle.setText(question.getQuestion());
        // Shows one row per choice, up to four. Each row's background is reset to normal and its
        // indicator hidden, clearing the marks left by the last answer. A size of 0 or above 4
        // matches no case and leaves the rows as they were.
        switch (answers.size()) {
            case 1:
                answer1Layout.setVisibility(View.VISIBLE);
                answer1Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                answer1Indicator.setVisibility(View.GONE);
                answer1Text.setText(answers.get(0));

                answer2Layout.setVisibility(View.GONE);
                answer3Layout.setVisibility(View.GONE);
                answer4Layout.setVisibility(View.GONE);
                break;
            case 2:
                answer1Layout.setVisibility(View.VISIBLE);
                answer1Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                answer1Indicator.setVisibility(View.GONE);
                answer1Text.setText(answers.get(0));

                answer2Layout.setVisibility(View.VISIBLE);
                answer2Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                answer2Indicator.setVisibility(View.GONE);
                answer2Text.setText(answers.get(1));

                answer3Layout.setVisibility(View.GONE);
                answer4Layout.setVisibility(View.GONE);
                break;
            case 3:
                answer1Layout.setVisibility(View.VISIBLE);
                answer1Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                answer1Indicator.setVisibility(View.GONE);
                answer1Text.setText(answers.get(0));

                answer2Layout.setVisibility(View.VISIBLE);
                answer2Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                answer2Indicator.setVisibility(View.GONE);
                answer2Text.setText(answers.get(1));

                answer3Layout.setVisibility(View.VISIBLE);
                answer3Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                answer3Indicator.setVisibility(View.GONE);
                answer3Text.setText(answers.get(2));

                answer4Layout.setVisibility(View.GONE);
                break;
            case 4:
                answer1Layout.setVisibility(View.VISIBLE);
                answer1Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                answer1Indicator.setVisibility(View.GONE);
                answer1Text.setText(answers.get(0));

                answer2Layout.setVisibility(View.VISIBLE);
                answer2Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                answer2Indicator.setVisibility(View.GONE);
                answer2Text.setText(answers.get(1));

                answer3Layout.setVisibility(View.VISIBLE);
                answer3Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                answer3Indicator.setVisibility(View.GONE);
                answer3Text.setText(answers.get(2));

                answer4Layout.setVisibility(View.VISIBLE);
                answer4Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                answer4Indicator.setVisibility(View.GONE);
                answer4Text.setText(answers.get(3));
                break;
        }
    }

    /**
     * Sends a GET to the report endpoint with question, user and tag appended as extra query
     * parameters. A failure is ignored, and a non-empty reply is only logged.
     */
    private void reportQuestion(int questionId) {
        OkHttpClient httpClient = TrustedHttpClients.getClient(this);
        String url = ApiUrls.getUrl(ApiUrls.QUESTION_REPORT) + "&question_id=" + questionId + "&user_id=" + String.valueOf(UserManager.getInstance().getUserInfo().getUser_id()) + "&tag_id=" + tagId;
        LogUtil2.debug(TAG, "url:" + url);
        httpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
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
     * 上传结果
     */
    private void uploadResults() {
        QuestionResult.UploadQuestion uploadQuestion = new QuestionResult.UploadQuestion();
        uploadQuestion.setUser_id(UserManager.getInstance().getUserInfo().getUser_id());
        uploadQuestion.setToken(UserManager.getInstance().getUserInfo().getToken());
        uploadQuestion.setTag_id(String.valueOf(tagId));
        // The results list itself is handed to the upload object and serialized when the request
        // body is built.
        uploadQuestion.setData(results);

        OkHttpClient httpClient = TrustedHttpClients.getClient(this);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gson.toJson(uploadQuestion));
        LogUtil2.debug(TAG, "data:" + gson.toJson(results));
        LogUtil2.debug(TAG, ApiUrls.getUrl(ApiUrls.RESULT_UPLOAD));
        httpClient.newCall(new Request.Builder().url(ApiUrls.getUrl(ApiUrls.RESULT_UPLOAD)).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.postToast("当前无网络，请检查网络！");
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
                                JSONObject jObject = new JSONObject(resp);
                                if (jObject.has("code") && jObject.getInt("code") == 200) {
                                    if (jObject.has("data") && !TextUtils.isEmpty(jObject.getString("data"))) {
                                        final JSONObject jData = jObject.getJSONObject("data");
                                        // Defaults to 0 when the reply has no is_new field, and is
                                        // passed to the dialog as newRecord.
                                        int isNew = 0;
                                        if (jData.has("is_new")) {
                                            isNew = jData.getInt("is_new");
                                        }
                                        ArrayList<RankUserInfo> rankUserInfos = new ArrayList<>();
                                        ArrayList<RankUserInfo> overStepList = new ArrayList<>();
                                        // "list" is an object keyed "1", "2" and "3". Present keys
                                        // are added in that order and missing ones are skipped, so
                                        // the list holds 0 to 3 entries.
                                        if (jData.has("list")) {
                                            JSONObject jRankList = jData.getJSONObject("list");
                                            if (jRankList.has("1")) {
                                                RankUserInfo userInfo = gson.fromJson(jRankList.getJSONObject("1").toString(), RankUserInfo.class);
                                                rankUserInfos.add(userInfo);
                                            }
                                            if (jRankList.has("2")) {
                                                RankUserInfo userInfo = gson.fromJson(jRankList.getJSONObject("2").toString(), RankUserInfo.class);
                                                rankUserInfos.add(userInfo);
                                            }
                                            if (jRankList.has("3")) {
                                                RankUserInfo userInfo = gson.fromJson(jRankList.getJSONObject("3").toString(), RankUserInfo.class);
                                                rankUserInfos.add(userInfo);
                                            }
                                        }
                                        // Each overstep entry is built field by field. Missing
                                        // fields default to 0 or an empty string instead of
                                        // failing.
                                        if (jData.has("overstep_list")) {
                                            JSONArray jRankList = jData.getJSONArray("overstep_list");
                                            if (jRankList.length() > 0) {
                                                for (int i = 0; i < jRankList.length(); i++) {
                                                    RankUserInfo userInfo = new RankUserInfo();
                                                    JSONObject jObj = jRankList.getJSONObject(i);
                                                    userInfo.setUser_id(jObj.optLong("user_id", 0));
                                                    userInfo.setAvatar(jObj.optString("avatar", ""));
                                                    userInfo.setNickname(jObj.optString("nickname", ""));
                                                    userInfo.setBest_score(jObj.optLong("best_score", 0));
                                                    userInfo.setReward(jObj.optInt("reward", 0));
                                                    overStepList.add(userInfo);
                                                }
                                            }
                                        }
                                        int reward = 0;
                                        int count = 0;
                                        int history = 0;
                                        int heart = 0;
                                        // coin becomes reward, true_num becomes count (the score
                                        // shown), history_best_score becomes history and
                                        // heart_show becomes heart. All default to 0.
                                        if (jData.has("self_info")) {
                                            JSONObject jSelfInfo = jData.getJSONObject("self_info");
                                            reward = jSelfInfo.optInt("coin", 0);
                                            count = jSelfInfo.optInt("true_num", 0);
                                            history = jSelfInfo.optInt("history_best_score", 0);
                                            heart = jSelfInfo.optInt("heart_show", 0);
                                        }
                                        String rankName = "";
                                        String rankImgUrl = "";
                                        ArrayList<String> rankAct = new ArrayList<>();
                                        if (jData.has("rank_info")) {
                                            JSONObject jRankInfo = jData.getJSONObject("rank_info");
                                            rankImgUrl = jRankInfo.optString("rank_img", "");
                                            rankName = jRankInfo.optString("rank_name", "");
                                            // content is read with getJSONArray, unlike the opt
                                            // reads around it. A rank_info without content throws,
                                            // the catch swallows it, and no result screen opens.
                                            JSONArray jRankActs = jRankInfo.getJSONArray("content");
                                            if (jRankActs.length() > 0) {
                                                for (int j = 0; j < jRankActs.length(); j++) {
                                                    rankAct.add(jRankActs.getString(j));
                                                }
                                            }
                                        }

                                        // This tag sends the results to a separate grade activity
                                        // instead of the dialog.
                                        if (tagId == 28) {
                                            CurrentRankInfo currentRankInfo = new CurrentRankInfo();

                                            // Level and description are filled only when rank_info
                                            // is present. Otherwise the activity receives a
                                            // CurrentRankInfo with its default fields.
                                            if (jData.has("rank_info")) {
                                                JSONObject jRankInfo = jData.getJSONObject("rank_info");
                                                currentRankInfo.rank_desc = rankAct;
                                                CurrentRankInfo.Level level = new CurrentRankInfo.Level();
                                                level.level_img = jRankInfo.optString("level_img", "");
                                                level.level = jRankInfo.optString("level", "");
                                                level.name = jRankInfo.optString("name", "");
                                                level.time = jRankInfo.optString("time", "");

                                                currentRankInfo.level = level;
                                                // The score passed on is true_num from self_info,
                                                // stored as a string.
                                                currentRankInfo.best_score = String.valueOf(count);
                                            }
                                            Intent intent = new Intent();
                                            intent.setClass(AnswerActivity.this, MyGradeForDouYinActivity.class);
                                            intent.putExtra("tag_id", 28);
                                            intent.putExtra("isFromAnswer", true);
                                            intent.putExtra("showHeart", heart);
                                            intent.putExtra("info", currentRankInfo);
                                            startActivity(intent);
                                        } else {
                                            // Every other tag gets the dialog, with the score,
                                            // record flag, rank lists, rank image and description
                                            // lines packed under the keys the dialog reads.
                                            Bundle bundle = new Bundle();
                                            bundle.putString("levelName", rankName);
                                            bundle.putInt("newRecord", isNew);
                                            bundle.putInt("type", tagId);
                                            bundle.putInt("score", count);
                                            bundle.putInt("history", history);
                                            bundle.putInt("award", reward);
                                            bundle.putSerializable("rank_list", rankUserInfos);
                                            bundle.putSerializable("overstep", overStepList);
                                            bundle.putInt("heart", heart);
                                            bundle.putString("rank_img", rankImgUrl);
                                            bundle.putStringArrayList("content", rankAct);
                                            ResultSurpassDialog.newInstance(bundle).show(AnswerActivity.this);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtils.postToast("数据有误！");
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!timeUp) {
                AnswerOutDialog.newInstance(new Bundle()).show(this);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(countdownRunnable);
        super.onDestroy();
        soundPool.release();
        if (mediaPlayer != null) {
            {
                if (mediaPlayer != null) {
                    // Nulling the player makes playQuestion and the surface callbacks return early
                    // if a delayed advance or a surface event arrives afterwards.
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                // The surface is released only if one is still held; surfaceDestroyed sets the
                // field back to null.
                if (surface != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    surface.release();
                }
                if (surfaceHolder != null) {
                    surfaceHolder.removeCallback(surfaceCallback);
                    surfaceHolder = null;
                }
            }
        }
    }

    /**
     * Keeps the player attached to the current surface. It sets the display on creation, swaps in
     * and releases surfaces on change, and drops the reference on destruction.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.setScreenOnWhilePlaying(true);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            if (mediaPlayer != null) {
                Surface surface = surfaceHolder.getSurface();
                // Comparison is by reference. A size change that keeps the same Surface object
                // does nothing, while a new object replaces the old one, and the old one is
                // released first.
                if (AnswerActivity.this.surface != surface) {
                    if (AnswerActivity.this.surface != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        AnswerActivity.this.surface.release();
                    }
                    AnswerActivity.this.surface = surface;
                    mediaPlayer.setSurface(AnswerActivity.this.surface);
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            if (mediaPlayer != null) {
                // Only the reference is dropped here, so a later surfaceChanged or onDestroy does
                // not release a surface the holder has already destroyed.
                AnswerActivity.this.surface = null;
            }
        }
    };
}
