/*
 * Runs a timed two-player quiz round. Once a cover view's timer ends, it fetches a question list;
 * for each question it plays a video, shows up to four choices and counts down 20 seconds. The
 * local answer is scored by speed in submitAnswer and stored in answerResults, while the
 * opponent's answer arrives through onOpponentAnswer. showAnswerResult reveals both once both are
 * in and hands off to handleRoundEnd, which advances through nextQuestion or, on the last
 * question, posts every result with uploadAnswers. One Handler carries the countdown, the opponent
 * timeout and every delayed step, and showQuestion clears it before each question.
 */
package com.priratra.mozhao.fragment;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaMeta;
import com.ksyun.media.player.KSYMediaPlayer;
import com.priratra.mozhao.R;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.activity.FriendFightingActivity;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.bean.FightingMemberInfo;
import com.priratra.mozhao.bean.Question;
import com.priratra.mozhao.bean.QuestionResult;
import com.priratra.mozhao.util.AndroidUtil;
import com.priratra.mozhao.util.DeviceUtil;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.TrustedHttpClients;
import com.priratra.mozhao.util.ToastUtils;
import com.priratra.mozhao.widgets.AnimFightingLastQuestionView;
import com.priratra.mozhao.widgets.CircleProgressBar;
import com.priratra.mozhao.widgets.CoverFriendFightingView;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseFragment, which supplies findView, gson, typeface and the initData and getLayoutId
 * hooks used here. Clicks on the four answer rows and on the question toggle row all arrive at
 * onClick.
 */
public class FriendFighting2Fragment extends BaseFragment implements View.OnClickListener {
    private final static String TAG = "FriendFighting2Fragment";
    public final static int MODE_SINGLE = 1;
    public final static int MODE_DOUBLE = 2;
    public final static int MODE_TRIPLE = 3;
    /**
     * Receives the fragment's progress codes: 1 once setup finishes, 2 with the local answer's
     * figures after each answer, and 3 with records_id after the results upload succeeds.
     */
    public interface FragmentListener {
        void onStateChanged(int state, Bundle data);
    }
    /**
     * Must be set through setCallback before initData runs, or the state 1 report is skipped.
     * Every report checks it for null, so a missing listener only silences the reports.
     */
    private FragmentListener listener;

    public void setCallback(FragmentListener callback) {
        listener = callback;
    }

    /**
     * The arguments read later by initData are isMember, groupid, room, level and members, the
     * last being a JSON array of FightingMemberInfo.
     */
    public static FriendFighting2Fragment newInstance(Bundle args) {
        FriendFighting2Fragment fragment = new FriendFighting2Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    private RelativeLayout rootLayout;
    private SurfaceView videoSurfaceView;
    private Surface videoSurface;
    private SurfaceHolder surfaceHolder;
    private KSYMediaPlayer player;
    private CircleImageView leftAvatar;
    private TextView leftName;
    private TextView leftScore;
    private CircleImageView rightAvatar;
    private TextView rightName;
    private TextView rightScore;
    private LinearLayout questionsIndicatorLayout;
    private ImageView questionsIndicator;
    private TextView questionTitle;
    private LinearLayout questionsLayout;
    private RelativeLayout answer1Layout;
    private RelativeLayout answer2Layout;
    private RelativeLayout answer3Layout;
    private RelativeLayout answer4Layout;
    private TextView answer1Text;
    private TextView answer2Text;
    private TextView answer3Text;
    private TextView answer4Text;
    private ImageView answer1LeftIndicator;
    private ImageView answer1RightIndicator;
    private ImageView answer2LeftIndicator;
    private ImageView answer2RightIndicator;
    private ImageView answer3LeftIndicator;
    private ImageView answer3RightIndicator;
    private ImageView answer4LeftIndicator;
    private ImageView answer4RightIndicator;
    private CircleProgressBar countdownBar;
    private TextView countdownText;
    private View leftScoreIndicator;
    private View rightScoreIndicator;
    private TextView questionHint;

    /**
     * Seconds left on the current question. showQuestion resets it to 20, and countdownRunnable
     * counts it down to 0 in one-second steps.
     */
    private int countdown = 20;
    /**
     * The question on screen, taken from questions at questionIndex. Grading, the reveal and the
     * timeout result all read it, so it must be set before showQuestion runs.
     */
    private Question currentQuestion;
    private ArrayList<Question> questions;
    /**
     * Zero-based position of currentQuestion. It decides the last-question bonus, whether a number
     * hint is shown, and whether handleRoundEnd uploads instead of advancing.
     */
    private int questionIndex;
    /**
     * Count of local correct answers so far. It drives the left bar's weight and is sent to the
     * listener under the key score.
     */
    private int correctCount;
    /**
     * Whether the local user is the member side. It chooses which members entry is drawn on the
     * left and how an isLeft flag is mapped to a screen side.
     */
    private boolean isMember;
    private String groupId, room;
    private int level;
    private ArrayList<FightingMemberInfo> members;
    /**
     * Running sum of every local per-question score; it is the target value of the left score
     * count-up.
     */
    private int totalScore;
    /**
     * One entry per locally answered question, in answer order, sent whole by uploadAnswers.
     */
    private ArrayList<QuestionResult> answerResults = new ArrayList<>();
    /**
     * Guards uploadAnswers so the results are posted at most once; a failed post clears it.
     */
    private boolean uploaded;
    /**
     * Local and opponent results for the current question only. showQuestion clears both, and
     * showAnswerResult gives the full reveal only when both are set.
     */
    private QuestionResult userResult;
    private QuestionResult opponentResult;
    /**
     * Value from the opponent side, or from timeoutRunnable, that handleRoundEnd compares with
     * questionIndex before advancing. It starts at -1, before any value has arrived.
     */
    private int selectedAnswer = -1;
    /**
     * Wall-clock times around the local answer. Their difference is the answer time that sets the
     * score and the stored answer_time.
     */
    private long startTime, endTime;

    /**
     * The no-argument constructor binds it to the looper of the thread that creates the fragment.
     * Network callbacks hop back through it before touching views or round state.
     */
    private Handler handler = new Handler();

    @Override
    protected void initData(Bundle arguments) {
        // Missing arguments fall back to not-member, an empty group and room, and level 1.
        // bindUserInfo skips binding unless members parses to exactly two entries.
        isMember = getArguments().getBoolean("isMember", false);
        groupId = getArguments().getString("groupid", "");
        room = getArguments().getString("room", "");
        level = getArguments().getInt("level", 1);
        // The TypeToken keeps the generic list type, so gson builds FightingMemberInfo elements
        // rather than plain maps.
        members = gson.fromJson(getArguments().getString("members"), new TypeToken<ArrayList<FightingMemberInfo>>() {
        }.getType());

        rootLayout = (RelativeLayout) findView(R.id.fragment);
        videoSurfaceView = (SurfaceView) findView(R.id.surfaceView);
        videoSurfaceView.setKeepScreenOn(true);
        surfaceHolder = videoSurfaceView.getHolder();
        // The surface callback is registered before the player is built, which is why each
        // callback method checks player for null.
        surfaceHolder.addCallback(surfaceCallback);
        player = new KSYMediaPlayer.Builder(getActivity().getApplicationContext()).build();
        // Looping replays each question video until showQuestion swaps in the next source.
        player.setLooping(true);
        player.setScreenOnWhilePlaying(true);
        player.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                // Only the first-rendered-frame event is handled. It logs the load timings and
                // picks a scaling mode from the video's shape.
                if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    LogUtil2.debug(TAG, "onInfo:i:" + what + "----i1:" + extra + "---w:" + player.getVideoWidth() + "---h:" + player.getVideoHeight());
                    KSYMediaMeta meta = KSYMediaMeta.parse(player.getMediaMeta());
                    if (meta != null) {
                        LogUtil2.debug(TAG, "DNS:" + meta.getAnalyzeDnsTime() + "---Connect:" + meta.getConnectTime() + "----First Data:" + meta.getFirstDataTime());
                    }
                    // A video wider than it is tall is fitted whole, while a tall or square video
                    // fills the surface and is cropped. For example, 1280x720 is fitted and
                    // 720x1280 is cropped.
                    if (player.getVideoWidth() > player.getVideoHeight()) {
                        player.setVideoScalingMode(KSYMediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    } else {
                        player.setVideoScalingMode(KSYMediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                    }
                }
                return false;
            }
        });
        // Playback errors are only logged; returning false leaves the event unconsumed, and the
        // round goes on with the question and answers unaffected.
        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                LogUtil2.debug(TAG, "onError:i:" + what + "----i1:" + extra);
                return false;
            }
        });
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {

            }
        });

        leftAvatar = (CircleImageView) findView(R.id.left_avatar);
        leftName = (TextView) findView(R.id.left_name);
        leftScore = (TextView) findView(R.id.left_score);
        rightAvatar = (CircleImageView) findView(R.id.right_avatar);
        rightName = (TextView) findView(R.id.right_name);
        rightScore = (TextView) findView(R.id.right_score);
        questionsIndicatorLayout = (LinearLayout) findView(R.id.questions_indicator_layout);
        questionsIndicator = (ImageView) findView(R.id.questions_indicator);
        questionTitle = (TextView) findView(R.id.questions_title);
        questionsLayout = (LinearLayout) findView(R.id.questions_layout);
        answer1Layout = (RelativeLayout) findView(R.id.answer_1_layout);
        answer2Layout = (RelativeLayout) findView(R.id.answer_2_layout);
        answer3Layout = (RelativeLayout) findView(R.id.answer_3_layout);
        answer4Layout = (RelativeLayout) findView(R.id.answer_4_layout);
        // larger answer padding on tall screens
        if (AndroidUtil.getScreenHeight(getActivity()) + AndroidUtil.getStatusBarHeight(getActivity()) >= 2 * AndroidUtil.getScreenWidth(getActivity())) {
            int paddingHorizontal = AndroidUtil.dip2px(getActivity(), 23);
            int paddingVertical = AndroidUtil.dip2px(getActivity(), 15);
            answer1Layout.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
            answer2Layout.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
            answer3Layout.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
            answer4Layout.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        }
        answer1Text = (TextView) findView(R.id.answer_1);
        answer2Text = (TextView) findView(R.id.answer_2);
        answer3Text = (TextView) findView(R.id.answer_3);
        answer4Text = (TextView) findView(R.id.answer_4);
        answer1LeftIndicator = (ImageView) findView(R.id.answer_1_left_indicator);
        answer1RightIndicator = (ImageView) findView(R.id.answer_1_right_indicator);
        answer2LeftIndicator = (ImageView) findView(R.id.answer_2_left_indicator);
        answer2RightIndicator = (ImageView) findView(R.id.answer_2_right_indicator);
        answer3LeftIndicator = (ImageView) findView(R.id.answer_3_left_indicator);
        answer3RightIndicator = (ImageView) findView(R.id.answer_3_right_indicator);
        answer4LeftIndicator = (ImageView) findView(R.id.answer_4_left_indicator);
        answer4RightIndicator = (ImageView) findView(R.id.answer_4_right_indicator);
        countdownBar = (CircleProgressBar) findView(R.id.bg_down);
        countdownText = (TextView) findView(R.id.down);
        // With the custom typeface on, the inherited typeface is applied to the countdown and both
        // scores. With it off, those texts get fixed sizes of 38sp and 28sp instead.
        if (!DeviceUtil.isCustomTypefaceDisabled()) {
            countdownText.setTypeface(typeface);
            leftScore.setTypeface(typeface);
            rightScore.setTypeface(typeface);
        } else {
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 38);
            leftScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            rightScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        }
        // These two bars are the views whose LinearLayout weights the indicator listeners animate.
        leftScoreIndicator = findView(R.id.left_score_indicator);
        rightScoreIndicator = findView(R.id.right_score_indicator);
        questionHint = (TextView) findView(R.id.question_hint);

        // Starts empty; loadQuestions fills it only after the cover view's timer ends.
        questions = new ArrayList<>();

        // Runs after every view is found, because it writes avatars and names into them.
        bindUserInfo();
        questionsIndicatorLayout.setOnClickListener(this);
        answer1Layout.setOnClickListener(this);
        answer2Layout.setOnClickListener(this);
        answer3Layout.setOnClickListener(this);
        answer4Layout.setOnClickListener(this);
        // The progress ring's length matches the countdown, so 20 seconds gives 20000 ms.
        countdownBar.setTotalTime(countdown * 1000);
        // Both score texts must start as numbers, because updateScore and the score animators read
        // them back with Integer.parseInt.
        leftScore.setText("0");
        rightScore.setText("0");

        if(listener != null) {
            listener.onStateChanged(1, null);
        }

        // Nothing is requested yet; questions are fetched only when the cover view reports its
        // timer is over.
        showCoverView();
    }

    /**
     * Needs exactly two members, otherwise nothing is bound. The member side draws entry 1 on the
     * left and entry 0 on the right, and the other side does the reverse. An empty avatar falls
     * back to the default icon, and an empty nickname leaves the name text unchanged.
     */
    private void bindUserInfo() {
        if (members == null || members.size() != 2) return;
        if (isMember) {
            FightingMemberInfo leftInfo = members.get(1);
            if (!TextUtils.isEmpty(leftInfo.userinfo.avatar)) {
                Glide.with(getActivity()).load(leftInfo.userinfo.avatar).into(leftAvatar);
            } else {
                leftAvatar.setImageResource(R.drawable.icon_default_avatar);
            }
            if (!TextUtils.isEmpty(leftInfo.userinfo.nickname)) {
                leftName.setText(leftInfo.userinfo.nickname);
            }
            FightingMemberInfo rightInfo = members.get(0);
            if (!TextUtils.isEmpty(rightInfo.userinfo.avatar)) {
                Glide.with(getActivity()).load(rightInfo.userinfo.avatar).into(rightAvatar);
            } else {
                rightAvatar.setImageResource(R.drawable.icon_default_avatar);
            }
            if (!TextUtils.isEmpty(rightInfo.userinfo.nickname)) {
                rightName.setText(rightInfo.userinfo.nickname);
            }
        } else {
            FightingMemberInfo leftInfo = members.get(0);
            if (!TextUtils.isEmpty(leftInfo.userinfo.avatar)) {
                Glide.with(getActivity()).load(leftInfo.userinfo.avatar).into(leftAvatar);
            } else {
                leftAvatar.setImageResource(R.drawable.icon_default_avatar);
            }
            if (!TextUtils.isEmpty(leftInfo.userinfo.nickname)) {
                leftName.setText(leftInfo.userinfo.nickname);
            }
            FightingMemberInfo rightInfo = members.get(1);
            if (!TextUtils.isEmpty(rightInfo.userinfo.avatar)) {
                Glide.with(getActivity()).load(rightInfo.userinfo.avatar).into(rightAvatar);
            } else {
                rightAvatar.setImageResource(R.drawable.icon_default_avatar);
            }
            if (!TextUtils.isEmpty(rightInfo.userinfo.nickname)) {
                rightName.setText(rightInfo.userinfo.nickname);
            }
        }
    }

    private CoverFriendFightingView coverView;

    /**
     * The cover fills the whole root layout. Its time-over listener removes it and then calls
     * loadQuestions, the only place questions are requested in this class.
     */
    private void showCoverView() {
        coverView = new CoverFriendFightingView(getActivity());
        rootLayout.addView(coverView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        coverView.setTimeOverListener(new CoverFriendFightingView.TimeOverListener() {
            @Override
            public void onTimeOver() {
                rootLayout.removeView(coverView);
                loadQuestions(groupId, level);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Answer rows submit their 1-based choice, matching how true_choose is compared. The
        // indicator row toggles the question panel and flips its arrow icon to match.
        switch (v.getId()) {
            case R.id.answer_1_layout://选项1
                submitAnswer(1);
                break;
            case R.id.answer_2_layout://选项2
                submitAnswer(2);
                break;
            case R.id.answer_3_layout://选项3
                submitAnswer(3);
                break;
            case R.id.answer_4_layout://选项4
                submitAnswer(4);
                break;
            case R.id.questions_indicator_layout://显示/隐藏所有问题
                if (questionsLayout.getVisibility() == View.VISIBLE) {
                    questionsLayout.setVisibility(View.GONE);
                    questionsIndicator.setImageResource(R.drawable.icon_questions_up);
                } else {
                    questionsLayout.setVisibility(View.VISIBLE);
                    questionsIndicator.setImageResource(R.drawable.icon_questions_down);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends every per-question result in one JSON post. Only a code 200 reply whose data holds
     * records_id leads to state 3. uploaded is set before sending, so later calls send nothing
     * unless this request fails.
     */
    private void uploadAnswers() {
        if (uploaded) return;
        uploaded = true;
        // The body carries the user id, the token and the full answerResults list, serialized by
        // gson as one JSON object.
        QuestionResult.UploadQuestion question = new QuestionResult.UploadQuestion();
        question.setUser_id(UserManager.getInstance().getUser().getUser_id());
        question.setToken(UserManager.getInstance().getUser().getToken());
        question.setData(answerResults);
        OkHttpClient client = TrustedHttpClients.getClient(getActivity());
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gson.toJson(question));
        LogUtil2.debug(TAG, "data:" + gson.toJson(answerResults));
        LogUtil2.debug(TAG, ApiUrls.getUrl(ApiUrls.FRIEND_FIGHTING_SUBMIT));
        Call call = client.newCall(new Request.Builder().url(ApiUrls.getUrl(ApiUrls.FRIEND_FIGHTING_SUBMIT)).post(requestBody).build());
        // enqueue runs both callbacks off the main thread, so each posts its state and view work
        // to handler.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The user is told, and the flag is cleared so a later round end sends them again.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        uploaded = false;
                        ToastUtils.postToast("当前无网络，请检查网络！");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An empty body is dropped without a toast, and the uploaded flag stays set.
                final String body = response.body().string();
                if (!TextUtils.isEmpty(body)) {
                    LogUtil2.debug(TAG, body);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject object = new JSONObject(body);
                                // Malformed JSON, or a data value that is not an object, ends in
                                // the catch and is only printed; no state change follows.
                                if (object.has("code") && object.getInt("code") == 200) {
                                    if (object.has("data") && !TextUtils.isEmpty(object.getString("data"))) {
                                        JSONObject data = object.getJSONObject("data");
                                        if (data.has("records_id")) {
                                            int records_id = data.getInt("records_id");
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("records_id", records_id);
                                            if(listener != null) {
                                                listener.onStateChanged(3, bundle);
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Form-posts the user id, token, group and level. On a code 200 reply whose data has list, the
     * parsed questions are appended and the first is shown. A network failure shows a toast and
     * requests nothing again here.
     */
    public void loadQuestions(String groupid, int level) {
        OkHttpClient client = TrustedHttpClients.getClient(getActivity());
        RequestBody requestBody = new FormBody.Builder()
                .add("user_id", String.valueOf(UserManager.getInstance().getUser().getUser_id()))
                .add("token", UserManager.getInstance().getUser().getToken())
                .add("groupid", groupid)
                .add("level", String.valueOf(level))
                .build();
        LogUtil2.debug(TAG, ApiUrls.getUrl(ApiUrls.FRIEND_FIGHTING_QUESTIONS) + "---groupid:" + groupid + "---level:" + level);
        Call call = client.newCall(new Request.Builder().url(ApiUrls.getUrl(ApiUrls.FRIEND_FIGHTING_QUESTIONS)).post(requestBody).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.postToast("当前无网络，请检查网络！");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the callback thread; parsing and view updates then run on
                // handler's thread.
                final String body = response.body().string();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil2.debug(TAG, "resp:" + body);
                        if (!TextUtils.isEmpty(body)) {
                            try {
                                JSONObject object = new JSONObject(body);
                                if (object.has("code") && object.getInt("code") == 200) {
                                    if (object.has("data") && !TextUtils.isEmpty(object.getString("data"))) {
                                        JSONObject data = object.getJSONObject("data");
                                        if (data.has("list")) {
                                            // The list value is read as a string and parsed by
                                            // gson into Question objects, then appended to
                                            // whatever questions already holds.
                                            ArrayList<Question> tempItems = gson.fromJson(object.getJSONObject("data").getString("list"), new TypeToken<ArrayList<Question>>() {
                                            }.getType());
                                            questions.addAll(tempItems);
                                            // Indexing restarts at 0, and currentQuestion is set
                                            // before showQuestion because grading and the reveal
                                            // read it.
                                            questionIndex = 0;
                                            currentQuestion = questions.get(questionIndex);
                                            showQuestion(currentQuestion);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // An empty reply body shows a toast and leaves the question list
                            // untouched.
                            ToastUtils.postToast("数据有误！");
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows a numbered label, using the 1-based question number, for 1.5 seconds. The last
     * question gets no label, since handleRoundEnd plays the last-question animation before it
     * instead. With 5 questions, indices 0 to 3 get a label and index 4 does not.
     */
    private void showQuestionHint(int currentQuestionIndex) {
        if (currentQuestionIndex < questions.size() - 1) {
            questionHint.setVisibility(View.VISIBLE);
            questionHint.setTextColor(0xFFF9DA62);
            questionHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            questionHint.setText("第" + (currentQuestionIndex + 1) + "题");
            // The hide step is posted on the shared handler, so onDestroy's clear cancels it too.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (questionHint != null) {
                        questionHint.setVisibility(View.GONE);
                    }
                }
            }, 1500);
        }
    }

    /**
     * Runs once per second on handler, showing the current value, then decrementing and reposting.
     * From 20, the text goes 20, 19 and so on down to 0 over about 20 seconds. At 0 it stops
     * reposting and submits choice 0 if the user never answered.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            countdownText.setText(String.valueOf(countdown));
            if (countdown > 0) {
                countdown--;
                handler.postDelayed(this, 1000);
            } else {
                if (!answered) {
                    submitAnswer(0);
                }
                // A null opponentResult means no opponent answer came in the 20 seconds. The extra
                // 2 seconds give it a last chance, because onOpponentAnswer removes the pending
                // timeout.
                if (opponentResult == null) {
                    handler.postDelayed(timeoutRunnable, 2000);
                }
            }
        }
    };

    /**
     * Fills in a wrong opponent result with choice 0, which matches no answer row, so
     * showAnswerResult draws no opponent mark. Setting selectedAnswer to questionIndex lets
     * handleRoundEnd's equality test pass, so the round still advances.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil2.debug(TAG, "do timeoutrunnable!");
            opponentResult = new QuestionResult();
            opponentResult.setIs_true(0);
            opponentResult.setUser_choose(0);
            // Uses currentQuestion as it stands when the timeout fires, two seconds after the
            // countdown ended.
            opponentResult.setQuestion_id(currentQuestion.getId());
            selectedAnswer = questionIndex;
            showAnswerResult();
        }
    };

    /**
     * Records the opponent's answer for currentQuestion and grades it locally against true_choose.
     * The value received as questionIndex feeds the opponent's bar as a correct count, and the one
     * received as selectedAnswer is stored for handleRoundEnd. answerSelected is the opponent's
     * 1-based choice.
     */
    public void onOpponentAnswer(boolean isLeft, int questionIndex, int selectedAnswer, int totalScore, int answerSelected) {
        // The real answer stands: a timeout still pending from the countdown is dropped.
        handler.removeCallbacks(timeoutRunnable);
        opponentResult = new QuestionResult();
        opponentResult.setUser_choose(answerSelected);
        if (answerSelected == currentQuestion.getTrue_choose()) {
            opponentResult.setIs_true(1);
        } else {
            opponentResult.setIs_true(0);
        }
        // Stored for handleRoundEnd; the round moves on only when this equals the local
        // questionIndex.
        this.selectedAnswer = selectedAnswer;
        // With questions loaded, the received count feeds the bar. Otherwise a count of 0 is
        // passed, which the indicator methods ignore.
        if (questions != null && questions.size() > 0) {
            updateIndicators(isLeft, questionIndex, questions.size());
        } else {
            updateIndicators(isLeft, 0, questions.size());
        }
        // The opponent's total goes to whichever side updateScore maps isLeft to, and is animated
        // only if it differs from the text shown.
        updateScore(isLeft, totalScore);
        // If the local user has not answered yet, userResult is null and nothing is drawn. The
        // reveal then waits for submitAnswer to call showAnswerResult.
        showAnswerResult();
    }

    /**
     * Kept in fields so that a new score can interrupt a count-up still running.
     */
    private ValueAnimator leftScoreAnimator, rightScoreAnimator;

    /**
     * Counts the left score text from its shown value to score over 1.5 seconds, for example from
     * 260 to 540 through each integer. A running animation is cancelled and restarted from the
     * value displayed at that moment, so the new count starts where the old one stopped.
     */
    private void animateLeftScore(int score) {
        if (leftScoreAnimator != null && leftScoreAnimator.isRunning()) {
            leftScoreAnimator.cancel();
            leftScoreAnimator.setIntValues(Integer.parseInt(leftScore.getText().toString()), score);
            leftScoreAnimator.setDuration(1500);
            leftScoreAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    leftScore.setText(String.valueOf(((int) animation.getAnimatedValue())));
                }
            });
            leftScoreAnimator.start();
        } else {
            leftScoreAnimator = ValueAnimator.ofInt(Integer.parseInt(leftScore.getText().toString()), score);
            leftScoreAnimator.setDuration(1500);
            leftScoreAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    leftScore.setText(String.valueOf(((int) animation.getAnimatedValue())));
                }
            });
            leftScoreAnimator.start();
        }
    }

    /**
     * Same count-up as animateLeftScore, applied to the right score text with its own animator.
     */
    private void animateRightScore(int score) {
        if (rightScoreAnimator != null && rightScoreAnimator.isRunning()) {
            rightScoreAnimator.cancel();
            rightScoreAnimator.setIntValues(Integer.parseInt(rightScore.getText().toString()), score);
            rightScoreAnimator.setDuration(1500);
            rightScoreAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    rightScore.setText(String.valueOf(((int) animation.getAnimatedValue())));
                }
            });
            rightScoreAnimator.start();
        } else {
            rightScoreAnimator = ValueAnimator.ofInt(Integer.parseInt(rightScore.getText().toString()), score);
            rightScoreAnimator.setDuration(1500);
            rightScoreAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    rightScore.setText(String.valueOf(((int) animation.getAnimatedValue())));
                }
            });
            rightScoreAnimator.start();
        }
    }

    /**
     * The member side uses isLeft as given, and the other side swaps it. submitAnswer passes
     * isMember, which reaches the left score either way: true stays left, and false is swapped to
     * left. An unchanged score starts no animation, which also keeps the parsed text equal to the
     * target.
     */
    private void updateScore(boolean isLeft, int score) {
        if (isMember) {
            if (isLeft) {
                if (Integer.parseInt(leftScore.getText().toString()) != score) {
                    animateLeftScore(score);
                }
            } else {
                if (Integer.parseInt(rightScore.getText().toString()) != score) {
                    animateRightScore(score);
                }
            }
        } else {
            if (isLeft) {
                if (Integer.parseInt(rightScore.getText().toString()) != score) {
                    animateRightScore(score);
                }
            } else {
                if (Integer.parseInt(leftScore.getText().toString()) != score) {
                    animateLeftScore(score);
                }
            }
        }
    }

    /**
     * Uses the same isLeft mapping as updateScore, so the local user's progress always reaches the
     * left bar.
     */
    private void updateIndicators(boolean isLeft, int correctCounts, int totalCounts) {
        if (isMember) {
            if (isLeft) {
                animateLeftIndicator(correctCounts, totalCounts);
            } else {
                animateRightIndicator(correctCounts, totalCounts);
            }
        } else {
            if (isLeft) {
                animateRightIndicator(correctCounts, totalCounts);
            } else {
                animateLeftIndicator(correctCounts, totalCounts);
            }
        }
    }

    /**
     * The bars grow by layout weight, and each animator moves its bar one weight step at a time.
     */
    private ValueAnimator leftIndicatorAnimator, rightIndicatorAnimator;

    /**
     * Grows the left bar's weight from correctCount-1 to correctCount over 0.5 seconds with a
     * linear curve; a third correct answer goes from 2.0 to 3.0. A running step is cancelled
     * first, and the new one starts again from correctCount-1.
     */
    private void animateLeftIndicator(int correctCount, int totalCounts) {
        //no correct answer yet, nothing to animate
        if (correctCount == 0) {
            return;
        }
        if (leftIndicatorAnimator != null && leftIndicatorAnimator.isRunning()) {
            leftIndicatorAnimator.cancel();
            leftIndicatorAnimator = ValueAnimator.ofFloat(correctCount - 1, correctCount);
            leftIndicatorAnimator.setDuration(500);
            leftIndicatorAnimator.setInterpolator(new LinearInterpolator());
            leftIndicatorAnimator.addUpdateListener(leftIndicatorListener);
            leftIndicatorAnimator.start();
        } else {
            leftIndicatorAnimator = ValueAnimator.ofFloat(correctCount - 1, correctCount);
            leftIndicatorAnimator.setDuration(500);
            leftIndicatorAnimator.setInterpolator(new LinearInterpolator());
            leftIndicatorAnimator.addUpdateListener(leftIndicatorListener);
            leftIndicatorAnimator.start();
        }
    }

    /**
     * Mirror of animateLeftIndicator for the right bar; each frame goes to rightIndicatorListener.
     */
    private void animateRightIndicator(int correctCount, int totalCounts) {
        //no correct answer yet, nothing to animate
        if (correctCount == 0) {
            return;
        }
        if (rightIndicatorAnimator != null && rightIndicatorAnimator.isRunning()) {
            rightIndicatorAnimator.cancel();
            rightIndicatorAnimator = ValueAnimator.ofFloat(correctCount - 1, correctCount);
            rightIndicatorAnimator.setDuration(500);
            rightIndicatorAnimator.setInterpolator(new LinearInterpolator());
            rightIndicatorAnimator.addUpdateListener(rightIndicatorListener);
            rightIndicatorAnimator.start();
        } else {
            rightIndicatorAnimator = ValueAnimator.ofFloat(correctCount - 1, correctCount);
            rightIndicatorAnimator.setDuration(500);
            rightIndicatorAnimator.setInterpolator(new LinearInterpolator());
            rightIndicatorAnimator.addUpdateListener(rightIndicatorListener);
            rightIndicatorAnimator.start();
        }
    }

    /**
     * True once the local user has answered the current question, by a click or by the countdown's
     * choice 0. showQuestion clears it, and handleRoundEnd acts only while it is set.
     */
    private boolean answered;

    /**
     * Called only from showAnswerResult once both results are in. Before the last question it
     * advances, but only when selectedAnswer equals questionIndex; on the last question it uploads
     * without that check. With 5 questions, indices 0 to 2 advance after 1.5 seconds and index 3
     * shows the last-question animation after 0.5 seconds, advancing when it finishes. Index 4
     * uploads.
     */
    private void handleRoundEnd() {
        if (answered) {
            if (selectedAnswer == questionIndex
                    && questionIndex < questions.size() - 1) {
                if (questionIndex == questions.size() - 2) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AnimFightingLastQuestionView view = new AnimFightingLastQuestionView(getActivity());
                            view.setOnAnimFightingLastQuestionViewListener(new AnimFightingLastQuestionView.OnAnimFinishListener() {
                                @Override
                                public void onFinished() {
                                    rootLayout.removeView(view);
                                    nextQuestion();
                                }
                            });
                            // The view is added at child position 3 of the root layout rather than
                            // last, so it takes that place in the child order. Its finish listener
                            // removes it before moving on.
                            rootLayout.addView(view, 3, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        }
                    }, 500);
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextQuestion();
                        }
                    }, 1500);
                }
            } else if (questionIndex == questions.size() - 1) {
                uploadAnswers();
            }
        }
    }

    /**
     * Drops any pending opponent timeout first, so it cannot fill in a result for the new
     * question. handleRoundEnd guarantees that questionIndex+1 is still within questions.
     */
    private void nextQuestion() {
        handler.removeCallbacks(timeoutRunnable);
        questionIndex++;
        currentQuestion = questions.get(questionIndex);
        showQuestion(currentQuestion);
    }

    /**
     * Resets the per-question state and restarts the countdown and ring, then loads the video and
     * fills the answer rows.
     */
    private void showQuestion(Question question) {
        // After onDestroy the player is null, so a late reply shows nothing and starts no countdown.
        if (player == null) {
            return;
        }
        userResult = null;
        opponentResult = null;
        countdown = 20;
        // Clearing every pending runnable must come before the new countdown and hint are posted,
        // or it would cancel them too. It also drops leftover delayed steps from the previous
        // question.
        handler.removeCallbacksAndMessages(null);
        handler.post(countdownRunnable);
        countdownBar.setTotalTime(countdown * 1000);
        countdownBar.startAnimation();
        showQuestionHint(questionIndex);
        LogUtil2.debug(TAG, "question:" + question.toString());
        // Answer time is measured from here, before prepareAsync, so it includes any wait for the
        // video to load.
        startTime = System.currentTimeMillis();
        answered = false;
        try {
            // A player that already holds a source is softReset before the new one is set. In both
            // paths the local file is preferred over the remote URL.
            if (!TextUtils.isEmpty(player.getDataSource())) {
                player.softReset();
                if (!TextUtils.isEmpty(question.getVideo_local_uri())) {
                    LogUtil2.debug(TAG, "local_uri:" + question.getVideo_local_uri());
                    player.setDataSource(question.getVideo_local_uri());
                } else {
                    LogUtil2.debug(TAG, "video_url:" + question.getVideo_url());
                    player.setDataSource(question.getVideo_url());
                }
            } else {
                if (!TextUtils.isEmpty(question.getVideo_local_uri())) {
                    player.setDataSource(question.getVideo_local_uri());
                } else {
                    player.setDataSource(question.getVideo_url());
                }
            }
            player.setLooping(true);
            player.setScreenOnWhilePlaying(true);
            // The display is bound to the holder again each time. prepareAsync returns at once,
            // and the player reports progress through the listeners set in initData.
            player.setDisplay(surfaceHolder);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // For n choices, shows the first n rows, each reset to the normal background with both
        // marks hidden, and hides the rest. A choice count outside 1 to 4 changes no row.
        ArrayList<String> chooses = (ArrayList<String>) question.getChoose();
        questionTitle.setText(question.getQuestion());
        switch (chooses.size()) {
            case 1:
                answer1Layout.setVisibility(View.VISIBLE);
                answer1Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                answer1LeftIndicator.setVisibility(View.GONE);
                answer1RightIndicator.setVisibility(View.GONE);
                answer1Text.setText(chooses.get(0));
                answer2Layout.setVisibility(View.GONE);
                answer3Layout.setVisibility(View.GONE);
                answer4Layout.setVisibility(View.GONE);
                break;
            case 2:
                answer1Layout.setVisibility(View.VISIBLE);
                answer1Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                answer1LeftIndicator.setVisibility(View.GONE);
                answer1RightIndicator.setVisibility(View.GONE);
                answer1Text.setText(chooses.get(0));
                answer2Layout.setVisibility(View.VISIBLE);
                answer2Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                answer2LeftIndicator.setVisibility(View.GONE);
                answer2RightIndicator.setVisibility(View.GONE);
                answer2Text.setText(chooses.get(1));
                answer3Layout.setVisibility(View.GONE);
                answer4Layout.setVisibility(View.GONE);
                break;
            case 3:
                answer1Layout.setVisibility(View.VISIBLE);
                answer1Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                answer1LeftIndicator.setVisibility(View.GONE);
                answer1RightIndicator.setVisibility(View.GONE);
                answer1Text.setText(chooses.get(0));
                answer2Layout.setVisibility(View.VISIBLE);
                answer2Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                answer2LeftIndicator.setVisibility(View.GONE);
                answer2RightIndicator.setVisibility(View.GONE);
                answer2Text.setText(chooses.get(1));
                answer3Layout.setVisibility(View.VISIBLE);
                answer3Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                answer3LeftIndicator.setVisibility(View.GONE);
                answer3RightIndicator.setVisibility(View.GONE);
                answer3Text.setText(chooses.get(2));
                answer4Layout.setVisibility(View.GONE);
                break;
            case 4:
                answer1Layout.setVisibility(View.VISIBLE);
                answer1Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                answer1LeftIndicator.setVisibility(View.GONE);
                answer1RightIndicator.setVisibility(View.GONE);
                answer1Text.setText(chooses.get(0));
                answer2Layout.setVisibility(View.VISIBLE);
                answer2Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                answer2LeftIndicator.setVisibility(View.GONE);
                answer2RightIndicator.setVisibility(View.GONE);
                answer2Text.setText(chooses.get(1));
                answer3Layout.setVisibility(View.VISIBLE);
                answer3Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                answer3LeftIndicator.setVisibility(View.GONE);
                answer3RightIndicator.setVisibility(View.GONE);
                answer3Text.setText(chooses.get(2));
                answer4Layout.setVisibility(View.VISIBLE);
                answer4Layout.setBackgroundResource(R.drawable.bg_answer_normal);
                answer4LeftIndicator.setVisibility(View.GONE);
                answer4RightIndicator.setVisibility(View.GONE);
                answer4Text.setText(chooses.get(3));
                break;
        }
    }

    /**
     * Choices 1 to 4 map to rows 1 to 4, so a choice of 0 from a timeout matches no row and draws
     * no mark. Left marks belong to the local user and right marks to the opponent.
     */
    private void showAnswerResult() {
        if (userResult != null && opponentResult != null) {
            // With both results in, the correct row gets the right background first. Wrong picks
            // then override only their own rows, which can never be the correct row.
            if (currentQuestion.getTrue_choose() == 1) {
                answer1Layout.setBackgroundResource(R.drawable.bg_answer_right);
            } else if (currentQuestion.getTrue_choose() == 2) {
                answer2Layout.setBackgroundResource(R.drawable.bg_answer_right);
            } else if (currentQuestion.getTrue_choose() == 3) {
                answer3Layout.setBackgroundResource(R.drawable.bg_answer_right);
            } else if (currentQuestion.getTrue_choose() == 4) {
                answer4Layout.setBackgroundResource(R.drawable.bg_answer_right);
            }
            if (userResult.getIs_true() > 0) {
                if (userResult.getUser_choose() == 1) {
                    answer1LeftIndicator.setVisibility(View.VISIBLE);
                    answer1LeftIndicator.setBackgroundResource(R.drawable.icon_answer_right);
                } else if (userResult.getUser_choose() == 2) {
                    answer2LeftIndicator.setVisibility(View.VISIBLE);
                    answer2LeftIndicator.setBackgroundResource(R.drawable.icon_answer_right);
                } else if (userResult.getUser_choose() == 3) {
                    answer3LeftIndicator.setVisibility(View.VISIBLE);
                    answer3LeftIndicator.setBackgroundResource(R.drawable.icon_answer_right);
                } else if (userResult.getUser_choose() == 4) {
                    answer4LeftIndicator.setVisibility(View.VISIBLE);
                    answer4LeftIndicator.setBackgroundResource(R.drawable.icon_answer_right);
                }
            } else {
                if (userResult.getUser_choose() == 1) {
                    answer1Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                    answer1LeftIndicator.setVisibility(View.VISIBLE);
                    answer1LeftIndicator.setBackgroundResource(R.drawable.icon_answer_wrong);
                } else if (userResult.getUser_choose() == 2) {
                    answer2Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                    answer2LeftIndicator.setVisibility(View.VISIBLE);
                    answer2LeftIndicator.setBackgroundResource(R.drawable.icon_answer_wrong);
                } else if (userResult.getUser_choose() == 3) {
                    answer3Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                    answer3LeftIndicator.setVisibility(View.VISIBLE);
                    answer3LeftIndicator.setBackgroundResource(R.drawable.icon_answer_wrong);
                } else if (userResult.getUser_choose() == 4) {
                    answer4Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                    answer4LeftIndicator.setVisibility(View.VISIBLE);
                    answer4LeftIndicator.setBackgroundResource(R.drawable.icon_answer_wrong);
                }
            }

            if (opponentResult.getIs_true() > 0) {
                if (opponentResult.getUser_choose() == 1) {
                    answer1RightIndicator.setVisibility(View.VISIBLE);
                    answer1RightIndicator.setBackgroundResource(R.drawable.icon_answer_right);
                } else if (opponentResult.getUser_choose() == 2) {
                    answer2RightIndicator.setVisibility(View.VISIBLE);
                    answer2RightIndicator.setBackgroundResource(R.drawable.icon_answer_right);
                } else if (opponentResult.getUser_choose() == 3) {
                    answer3RightIndicator.setVisibility(View.VISIBLE);
                    answer3RightIndicator.setBackgroundResource(R.drawable.icon_answer_right);
                } else if (opponentResult.getUser_choose() == 4) {
                    answer4RightIndicator.setVisibility(View.VISIBLE);
                    answer4RightIndicator.setBackgroundResource(R.drawable.icon_answer_right);
                }
            } else {
                if (opponentResult.getUser_choose() == 1) {
                    answer1Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                    answer1RightIndicator.setVisibility(View.VISIBLE);
                    answer1RightIndicator.setBackgroundResource(R.drawable.icon_answer_wrong);
                } else if (opponentResult.getUser_choose() == 2) {
                    answer2Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                    answer2RightIndicator.setVisibility(View.VISIBLE);
                    answer2RightIndicator.setBackgroundResource(R.drawable.icon_answer_wrong);
                } else if (opponentResult.getUser_choose() == 3) {
                    answer3Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                    answer3RightIndicator.setVisibility(View.VISIBLE);
                    answer3RightIndicator.setBackgroundResource(R.drawable.icon_answer_wrong);
                } else if (opponentResult.getUser_choose() == 4) {
                    answer4Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                    answer4RightIndicator.setVisibility(View.VISIBLE);
                    answer4RightIndicator.setBackgroundResource(R.drawable.icon_answer_wrong);
                }
            }
            // The round ends only after the full reveal has been drawn.
            handleRoundEnd();
        } else if (userResult != null) {
            if (userResult.getIs_true() > 0) {
                if (userResult.getUser_choose() == 1) {
                    answer1Layout.setBackgroundResource(R.drawable.bg_answer_right);
                    answer1LeftIndicator.setVisibility(View.VISIBLE);
                    answer1LeftIndicator.setBackgroundResource(R.drawable.icon_answer_right);
                } else if (userResult.getUser_choose() == 2) {
                    answer2Layout.setBackgroundResource(R.drawable.bg_answer_right);
                    answer2LeftIndicator.setVisibility(View.VISIBLE);
                    answer2LeftIndicator.setBackgroundResource(R.drawable.icon_answer_right);
                } else if (userResult.getUser_choose() == 3) {
                    answer3Layout.setBackgroundResource(R.drawable.bg_answer_right);
                    answer3LeftIndicator.setVisibility(View.VISIBLE);
                    answer3LeftIndicator.setBackgroundResource(R.drawable.icon_answer_right);
                } else if (userResult.getUser_choose() == 4) {
                    answer4Layout.setBackgroundResource(R.drawable.bg_answer_right);
                    answer4LeftIndicator.setVisibility(View.VISIBLE);
                    answer4LeftIndicator.setBackgroundResource(R.drawable.icon_answer_right);
                }
            } else {
                if (userResult.getUser_choose() == 1) {
                    answer1Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                    answer1LeftIndicator.setVisibility(View.VISIBLE);
                    answer1LeftIndicator.setBackgroundResource(R.drawable.icon_answer_wrong);
                } else if (userResult.getUser_choose() == 2) {
                    answer2Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                    answer2LeftIndicator.setVisibility(View.VISIBLE);
                    answer2LeftIndicator.setBackgroundResource(R.drawable.icon_answer_wrong);
                } else if (userResult.getUser_choose() == 3) {
                    answer3Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                    answer3LeftIndicator.setVisibility(View.VISIBLE);
                    answer3LeftIndicator.setBackgroundResource(R.drawable.icon_answer_wrong);
                } else if (userResult.getUser_choose() == 4) {
                    answer4Layout.setBackgroundResource(R.drawable.bg_answer_wrong);
                    answer4LeftIndicator.setVisibility(View.VISIBLE);
                    answer4LeftIndicator.setBackgroundResource(R.drawable.icon_answer_wrong);
                }
            }
        }
    }

    /**
     * Records at most one local answer per question, either a choice of 1 to 4 from a click or 0
     * from the countdown. It grades the answer, tells the activity right or wrong, and appends a
     * scored result for upload. It then updates the left score and bar, reports state 2, and
     * redraws. The host activity must be a FriendFightingActivity for the casts to succeed.
     */
    private void submitAnswer(int answerSelected) {
        if (userResult == null) {//only answer once
            endTime = System.currentTimeMillis();
            userResult = new QuestionResult();
            userResult.setUser_choose(answerSelected);
            int is_true;
            if (answerSelected == currentQuestion.getTrue_choose()) {
                userResult.setIs_true(1);
                is_true = 1;
                correctCount++;
                updateIndicators(isMember, correctCount, questions.size());
                ((FriendFightingActivity) getActivity()).onAnswerRight();
            } else {
                userResult.setIs_true(0);
                is_true = 0;
                ((FriendFightingActivity) getActivity()).onAnswerWrong();
            }
            answered = true;

            boolean isDouble = false;
            QuestionResult result = new QuestionResult();
            result.setQuestion_id(currentQuestion.getId());
            result.setUser_choose(answerSelected);
            result.setIs_true(is_true);
            // A timeout is stored with a 30000 ms answer time instead of the measured one. Its
            // score still uses the measured time, and it is 0 whenever the answer is wrong.
            if (answerSelected == 0) {
                result.setAnswer_time(30000L);
            } else {
                result.setAnswer_time(endTime - startTime);
            }
            // The last question scores double.
            isDouble = questionIndex == questions.size() - 1;
            // For example, a correct click 3200 ms after the question appeared scores 260, or 520
            // on the last question.
            int score = calculateScore(endTime - startTime, is_true, isDouble);
            totalScore += score;
            result.setScore(score);
            answerResults.add(result);
            updateScore(isMember, totalScore);
            Bundle bundle = new Bundle();
            // The bundle sends the correct count under score and the points under totalscore.
            bundle.putInt("score", correctCount);
            bundle.putInt("index", questionIndex);
            bundle.putInt("answerSelected", answerSelected);
            bundle.putInt("totalscore", totalScore);
            if(listener != null) {
                listener.onStateChanged(2, bundle);
                LogUtil2.debug(TAG, "callback answer");
            }else{
                LogUtil2.debug(TAG, "not callback answer");
            }
            showAnswerResult();
        }
    }

    /**
     * Clearing the handler stops the countdown, the timeout, the hint hide and any delayed
     * advance. Nulling the player makes a late showQuestion return at once.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (player != null) {
            if (null != player) {
                player.stop();
                player.release();
                player = null;
            }

            // The surface is released only on API 14 and up, where Surface.release exists.
            if (videoSurface != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    videoSurface.release();
            }
            if (surfaceHolder != null) {
                surfaceHolder.removeCallback(surfaceCallback);
                surfaceHolder = null;
            }
        }
    }

    /**
     * Gives points for one answer from its time in ms; a wrong answer, or 20000 ms and over, gives
     * 0. Up to 1500 ms gives 300, and each further 1000 ms band lowers it through 280, 260, 220,
     * 200, 180 and 140, then 130 down to 10 in steps of 10. isDouble doubles any tier, so 4000 ms
     * gives 220 and doubled 440.
     */
    private int calculateScore(long costTimeMills, int is_true, boolean isDouble) {
        int score = 0;
        if (is_true > 0) {
            if (costTimeMills <= 1500) {
                score = 300 * (isDouble ? 2 : 1);
            } else if (costTimeMills > 1500 && costTimeMills <= 2500) {
                score = 280 * (isDouble ? 2 : 1);
            } else if (costTimeMills > 2500 && costTimeMills <= 3500) {
                score = 260 * (isDouble ? 2 : 1);
            } else if (costTimeMills > 3500 && costTimeMills <= 4500) {
                score = 220 * (isDouble ? 2 : 1);
            } else if (costTimeMills > 4500 && costTimeMills <= 5500) {
                score = 200 * (isDouble ? 2 : 1);
            } else if (costTimeMills > 5500 && costTimeMills <= 6500) {
                score = 180 * (isDouble ? 2 : 1);
            } else if (costTimeMills > 6500 && costTimeMills <= 7500) {
                score = 140 * (isDouble ? 2 : 1);
            } else if (costTimeMills > 7500 && costTimeMills <= 8500) {
                score = 130 * (isDouble ? 2 : 1);
            } else if (costTimeMills > 8500 && costTimeMills <= 9500) {
                score = 120 * (isDouble ? 2 : 1);
            } else if (costTimeMills > 9500 && costTimeMills <= 10500) {
                score = 110 * (isDouble ? 2 : 1);
            } else if (costTimeMills > 10500 && costTimeMills <= 11500) {
                score = 100 * (isDouble ? 2 : 1);
            } else if (costTimeMills > 11500 && costTimeMills <= 12500) {
                score = 90 * (isDouble ? 2 : 1);
            } else if (costTimeMills > 12500 && costTimeMills <= 13500) {
                score = 80 * (isDouble ? 2 : 1);
            } else if (costTimeMills > 13500 && costTimeMills <= 14500) {
                score = 70 * (isDouble ? 2 : 1);
            } else if (costTimeMills > 14500 && costTimeMills <= 15500) {
                score = 60 * (isDouble ? 2 : 1);
            } else if (costTimeMills > 15500 && costTimeMills <= 16500) {
                score = 50 * (isDouble ? 2 : 1);
            } else if (costTimeMills > 16500 && costTimeMills <= 17500) {
                score = 40 * (isDouble ? 2 : 1);
            } else if (costTimeMills > 17500 && costTimeMills <= 18500) {
                score = 30 * (isDouble ? 2 : 1);
            } else if (costTimeMills > 18500 && costTimeMills <= 19500) {
                score = 20 * (isDouble ? 2 : 1);
            } else if (costTimeMills > 19500 && costTimeMills < 20000) {
                score = 10 * (isDouble ? 2 : 1);
            }
        }
        return score;
    }

    /**
     * Keeps the player bound to the view's surface. A new or changed Surface replaces the previous
     * one, which is released, and a destroyed surface is only forgotten.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (player != null) {
                player.setDisplay(holder);
                player.setScreenOnWhilePlaying(true);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (player != null) {
                Surface surface = holder.getSurface();
                // Only a different Surface object triggers a swap, so repeated size changes on the
                // same surface do nothing.
                if (videoSurface != surface) {
                    if (videoSurface != null) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                            videoSurface.release();
                    }
                    videoSurface = surface;
                    player.setSurface(videoSurface);
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (player != null) {
                // Only the reference is dropped; nothing is set on the player here.
                videoSurface = null;
            }
        }
    };

    /**
     * Writes the animated value into the left bar's weight; the cast requires the bar's parent to
     * be a LinearLayout.
     */
    private ValueAnimator.AnimatorUpdateListener leftIndicatorListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            LogUtil2.debug(TAG, "leftScoreIndicatorAnimListener" + ((float) animation.getAnimatedValue()));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) leftScoreIndicator.getLayoutParams();
            layoutParams.weight = (float) animation.getAnimatedValue();
            leftScoreIndicator.setLayoutParams(layoutParams);
        }
    };

    /**
     * Mirror of leftIndicatorListener for the right bar.
     */
    private ValueAnimator.AnimatorUpdateListener rightIndicatorListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            LogUtil2.debug(TAG, "rightScoreIndicatorAnimListener" + ((float) animation.getAnimatedValue()));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rightScoreIndicator.getLayoutParams();
            layoutParams.weight = (float) animation.getAnimatedValue();
            rightScoreIndicator.setLayoutParams(layoutParams);
        }
    };

    @Override
    protected int getLayoutId() {
        // The layout must contain every id that initData looks up, because each is cast to its
        // expected view type.
        return R.layout.fragment_friend_fighting_layout;
    }
}
