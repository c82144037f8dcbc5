/*
 * Drives the home screen: onCreate binds the views, routes their clicks through one onClick
 * dispatcher, starts a one-second health countdown on a main-thread Handler, and fires an update
 * check and a background delete of the video cache directory. Each onResume paints the profile
 * from the shared UserInfo held by UserManager, then posts to the server; the reply overwrites
 * that same UserInfo in place, saves it as JSON and restarts the countdown. The countdown task,
 * onResume and the reply handler all read and change health_point, recover_time and
 * health_total_time on that one object. Network replies arrive on OkHttp threads and are moved to
 * the UI thread with runOnUiThread before any view is touched.
 */
package com.priratra.mozhao.activity;

import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.priratra.mozhao.R;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.application.App;
import com.priratra.mozhao.bean.Rank;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.dialog.UpdateDialog;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.storage.StoragePaths;
import com.priratra.mozhao.util.DeviceUtil;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.PreferenceUtil;
import com.priratra.mozhao.util.ScreenUtils;
import com.priratra.mozhao.util.ToastUtils;
import com.priratra.mozhao.util.TrustedHttpClients;
import com.priratra.mozhao.util.Utils;
import com.priratra.mozhao.widgets.FilterImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MainActivity";

    /**
     * Only looked up and assigned on API 19 and above; on older versions it stays null.
     */
    private View virtualBar;

    private TextView headerTitle;
    private ImageView headerRightIcon;

    private CircleImageView avatar;
    private TextView nicknameText;
    private TextView seeCountText;

    /**
     * Parent of the heart images; updateHearts walks its children to clear them when health is
     * zero or less, so every child must be an ImageView or the cast there fails.
     */
    private LinearLayout heartLayout;
    private ImageView heart1;
    private ImageView heart2;
    private ImageView heart3;
    private ImageView heart4;
    private ImageView heart5;
    /**
     * Shows remaining recovery time as a percentage of health_total_time, so the bar drains toward
     * 0 as the countdown runs rather than filling up.
     */
    private ProgressBar recoverProgress;
    private TextView recoverTimeText;
    private TextView timeText;
    private TextView awardText;
    private TextView costText;
    private ImageView worldCupLevel;

    private ImageView footballBg;
    private RelativeLayout footballLayout;
    private ImageView dailyItem;
    private ImageView rankingItem;

    private FilterImageView reliveButton;
    private FilterImageView themeButton;
    private FilterImageView timeLimitButton;
    private FilterImageView rankButton;
    private FilterImageView briefButton;
    private FilterImageView fightingButton;

    /**
     * The no-argument Handler binds to the thread that builds the activity, the main thread, so
     * healthRecoverTask can touch views directly.
     */
    private Handler handler = new Handler();

    /**
     * Ticks once a second while health is not 5, lowering the shared recover_time by one and
     * redrawing the bar and countdown; when recover_time reaches 0 it adds one health point and
     * resets recover_time to health_total_time. Example: total 600 and recover_time 300 become 299
     * with progress 299*100/600 = 49. At health 5 it does not repost, so the loop stops until
     * loadUserInfo posts it again.
     */
    private Runnable healthRecoverTask = new Runnable() {
        @Override
        public void run() {
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            LogUtil2.debug(TAG, "recover_time:" + userInfo.getRecover_time());
            // Only exactly 5 counts as full; any other value, including one above 5, takes the
            // counting branch and keeps reposting.
            if (userInfo.getHealth_point() == 5) {
                recoverProgress.setProgress(100);
                recoverTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                recoverTimeText.setText("体力值已满");
            } else {
                recoverTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                // Both guards matter: a zero total would divide by zero on the next line, and a
                // zero recover_time has to reach the refill branch instead of going negative.
                if (userInfo.getHealth_total_time() > 0 && userInfo.getRecover_time() > 0) {
                    userInfo.setRecover_time(userInfo.getRecover_time() - 1);
                    recoverProgress.setProgress(userInfo.getRecover_time() * 100 / userInfo.getHealth_total_time());
                    recoverTimeText.setText(Utils.formatDuration(userInfo.getRecover_time(), true));
                } else if (userInfo.getRecover_time() == 0) {
                    recoverProgress.setProgress(0);
                    recoverTimeText.setText("00:00:00");
                    if (userInfo.getHealth_point() < 5) {
                        userInfo.setHealth_point(userInfo.getHealth_point() + 1);
                        // Refilling recover_time starts the countdown for the next point; once
                        // health reaches 5 the next tick takes the full branch and stops.
                        userInfo.setRecover_time(userInfo.getHealth_total_time());
                    }
                }
                // Applied after the 12sp size above so small screens end up at 8sp on every
                // counting tick.
                if (DeviceUtil.isSmallScreen()) {
                    recoverTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                }
                // Reposting itself is what keeps the loop alive; onDestroy removes the pending
                // post.
                handler.postDelayed(this, 1000);
            }
            // Hearts are redrawn on every tick, including the final full-health one.
            updateHearts(userInfo.getHealth_point());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_layout);
        //虚拟按键占位
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            virtualBar = findViewById(R.id.virtual_bar);
            virtualBar.setVisibility(View.VISIBLE);
            // Gives the placeholder the navigation bar height reported by ScreenUtils.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.getNavigationBarHeight(this));
            virtualBar.setLayoutParams(params);
        }

        headerTitle = (TextView) findViewById(R.id.header_title);
        headerTitle.setText("示例应用");
        headerRightIcon = (ImageView) findViewById(R.id.header_right_icon);
        headerRightIcon.setImageResource(R.drawable.icon_setting);

        heartLayout = (LinearLayout) findViewById(R.id.heart_layout);
        heart1 = (ImageView) findViewById(R.id.heart_1);
        heart2 = (ImageView) findViewById(R.id.heart_2);
        heart3 = (ImageView) findViewById(R.id.heart_3);
        heart4 = (ImageView) findViewById(R.id.heart_4);
        heart5 = (ImageView) findViewById(R.id.heart_5);
        recoverProgress = (ProgressBar) findViewById(R.id.recover_progress);
        nicknameText = (TextView) findViewById(R.id.nickname);
        seeCountText = (TextView) findViewById(R.id.see_count);
        recoverTimeText = (TextView) findViewById(R.id.recover_time);
        timeText = (TextView) findViewById(R.id.time);
        awardText = (TextView) findViewById(R.id.award);
        costText = (TextView) findViewById(R.id.cost);
        worldCupLevel = (ImageView) findViewById(R.id.world_cup_level);
        if (!DeviceUtil.isSmallScreen()) {
            // typeface is inherited rather than declared here; it has to be set before this line,
            // since typeface.getStyle() is called on it.
            recoverTimeText.setTypeface(typeface, typeface.getStyle());
            timeText.setTypeface(typeface, typeface.getStyle());
            awardText.setTypeface(typeface, typeface.getStyle());
            // costText takes the same font but forces NORMAL style instead of the font's own
            // style.
            costText.setTypeface(typeface, Typeface.NORMAL);
        } else {
            recoverTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        }

        avatar = (CircleImageView) findViewById(R.id.avatar);
        footballBg = (ImageView) findViewById(R.id.item_football_bg);
        footballLayout = (RelativeLayout) findViewById(R.id.item_football_layout);
        dailyItem = (ImageView) findViewById(R.id.item_daily);
        rankingItem = (ImageView) findViewById(R.id.item_ranking);

        reliveButton = (FilterImageView) findViewById(R.id.game_relive);
        themeButton = (FilterImageView) findViewById(R.id.game_theme);
        timeLimitButton = (FilterImageView) findViewById(R.id.game_timelimit);
        rankButton = (FilterImageView) findViewById(R.id.game_rank);
        briefButton = (FilterImageView) findViewById(R.id.game_brief);
        fightingButton = (FilterImageView) findViewById(R.id.game_fighting);

        avatar.setOnClickListener(this);
        headerRightIcon.setOnClickListener(this);
        footballLayout.setOnClickListener(this);
        dailyItem.setOnClickListener(this);
        rankingItem.setOnClickListener(this);
        reliveButton.setOnClickListener(this);
        themeButton.setOnClickListener(this);
        timeLimitButton.setOnClickListener(this);
        rankButton.setOnClickListener(this);
        briefButton.setOnClickListener(this);
        fightingButton.setOnClickListener(this);

        // Starts the countdown one second after creation; onResume never posts it, so later
        // restarts come only from loadUserInfo.
        handler.postDelayed(healthRecoverTask, 1000);

        // The preference flag is set before the health check, so this runs on the first launch
        // only: AnswerActivity opens with type 0 if the user has any health, and is skipped for
        // good otherwise.
        if (!PreferenceUtil.getBoolean("install")) {
            PreferenceUtil.putBoolean("install", true);
            if (UserManager.getInstance().getUserInfo().getHealth_point() > 0) {
                Intent intent = new Intent();
                intent.setClass(this, AnswerActivity.class);
                intent.putExtra("type", 0);
                startActivity(intent);
            }
        }
        // checkUpdate and clearCache both work asynchronously, so onCreate returns without waiting
        // on network or disk.
        checkUpdate();

        clearCache();
        
    }

    /**
     * 清除缓存目录
     */
    private void clearCache() {
        // Deletes on a plain background thread to keep file work off the UI thread; nothing waits
        // for it or reports when it ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File videoDir = new File(StoragePaths.VIDEO_DIR);
                LogUtil2.debug(TAG, videoDir.getAbsolutePath());
                if (videoDir.exists()) {
                    Utils.deleteFile(videoDir.getAbsolutePath(), true);
                }
            }
        }).start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent only fires when an existing instance is reused for the intent, which depends
        // on launch mode or intent flags. Only intents with an "again" extra relaunch
        // AnswerActivity, forwarding type with 0 when it is absent.
        if (intent.hasExtra("again")) {
            Intent answerIntent = new Intent();
            answerIntent.setClass(this, AnswerActivity.class);
            answerIntent.putExtra("type", intent.getIntExtra("type", 0));
            startActivity(answerIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paints the cached values at once so the screen is filled before the loadUserInfo call at
        // the end brings fresh ones.
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // Falls back to the bundled default avatar when no avatar URL is stored.
        if (!TextUtils.isEmpty(userInfo.getAvatar())) {
            Glide.with(this).load(userInfo.getAvatar()).into(avatar);
        } else {
            avatar.setImageResource(R.drawable.icon_default_avatar);
        }
        // An empty nickname leaves whatever text the view already shows.
        if (!TextUtils.isEmpty(userInfo.getNickname())) {
            nicknameText.setText(userInfo.getNickname());
        }
        if (!TextUtils.isEmpty(userInfo.getCoin())) {
            seeCountText.setText(userInfo.getCoin());
        } else {
            seeCountText.setText("0");
        }
        // Rewards of zero or below both display as "0".
        if (userInfo.getReward() > 0) {
            awardText.setText(String.valueOf(userInfo.getReward()));
        } else {
            awardText.setText("0");
        }

        // worldCupLevel keeps its previous image when there is no rank or no button image.
        if (userInfo.getRank() != null && !TextUtils.isEmpty(userInfo.getRank().getActivity_btn_image())) {
            Glide.with(this).load(userInfo.getRank().getActivity_btn_image()).into(worldCupLevel);
        }

        updateHearts(userInfo.getHealth_point());

        // Integer division drops the remainder before display, so 150 shows as 2 and 59 as 0.
        showTime(userInfo.getTime() / 60);

        // Text, size and progress are set for the counting state first, then overridden below when
        // health is exactly 5.
        recoverTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        recoverTimeText.setText(Utils.formatDuration(userInfo.getRecover_time(), true));
        if (userInfo.getHealth_total_time() > 0) {
            // Guarded against a zero total; recover_time 120 of 480 gives 25.
            recoverProgress.setProgress(userInfo.getRecover_time() * 100 / userInfo.getHealth_total_time());
        }
        if (userInfo.getHealth_point() == 5) {
            recoverTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            recoverProgress.setProgress(100);
            recoverTimeText.setText("体力值已满");
        }
        if (DeviceUtil.isSmallScreen()) {
            recoverTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        }

        // user_id is cast to int before sending; the reply updates the same UserInfo read at the
        // top of this method.
        loadUserInfo(userInfo.getFrom(), (int) userInfo.getUser_id(), userInfo.getToken());
    }

    /**
     * Fills the first health hearts and empties the rest; any value of 5 or more fills all five,
     * and zero or below clears every child of heartLayout.
     */
    private void updateHearts(int health) {
        if (health > 0) {
            if (health == 1) {
                heart1.setImageResource(R.drawable.icon_heart_selected);
                heart2.setImageResource(R.drawable.icon_heart_unselected);
                heart3.setImageResource(R.drawable.icon_heart_unselected);
                heart4.setImageResource(R.drawable.icon_heart_unselected);
                heart5.setImageResource(R.drawable.icon_heart_unselected);
            } else if (health == 2) {
                heart1.setImageResource(R.drawable.icon_heart_selected);
                heart2.setImageResource(R.drawable.icon_heart_selected);
                heart3.setImageResource(R.drawable.icon_heart_unselected);
                heart4.setImageResource(R.drawable.icon_heart_unselected);
                heart5.setImageResource(R.drawable.icon_heart_unselected);
            } else if (health == 3) {
                heart1.setImageResource(R.drawable.icon_heart_selected);
                heart2.setImageResource(R.drawable.icon_heart_selected);
                heart3.setImageResource(R.drawable.icon_heart_selected);
                heart4.setImageResource(R.drawable.icon_heart_unselected);
                heart5.setImageResource(R.drawable.icon_heart_unselected);
            } else if (health == 4) {
                heart1.setImageResource(R.drawable.icon_heart_selected);
                heart2.setImageResource(R.drawable.icon_heart_selected);
                heart3.setImageResource(R.drawable.icon_heart_selected);
                heart4.setImageResource(R.drawable.icon_heart_selected);
                heart5.setImageResource(R.drawable.icon_heart_unselected);
            } else {
                heart1.setImageResource(R.drawable.icon_heart_selected);
                heart2.setImageResource(R.drawable.icon_heart_selected);
                heart3.setImageResource(R.drawable.icon_heart_selected);
                heart4.setImageResource(R.drawable.icon_heart_selected);
                heart5.setImageResource(R.drawable.icon_heart_selected);
            }
        } else {
            // Clears by walking the layout's children rather than the five fields, so any
            // ImageView child in the layout is covered.
            for (int i = 0; i < heartLayout.getChildCount(); i++) {
                ((ImageView) heartLayout.getChildAt(i)).setImageResource(R.drawable.icon_heart_unselected);
            }
        }
    }

    /**
     * 显示用户时长（分钟）
     */
    private void showTime(int minute) {
        // Shows the number as given, with no unit or padding.
        timeText.setText(String.valueOf(minute));
    }

    @Override
    public void onClick(View view) {
        // One Intent is built up front and reused by whichever branch matches the view id; a click
        // on any other view builds it and does nothing.
        Intent intent = new Intent();
        if (view.getId() == R.id.avatar) {
            //用户等级
            intent.setClass(this, MyGradeActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.header_right_icon) {
            //设置
            intent.setClass(this, SettingActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.item_football_layout) {
            //足球答题
            if (UserManager.getInstance().getUserInfo().getHealth_point() > 0) {
                intent.setClass(this, AnswerActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
            } else {
                ToastUtils.postToast("体力恢复后继续！");
            }
        } else if (view.getId() == R.id.item_daily) {
            //每日答题
            if (UserManager.getInstance().getUserInfo().getHealth_point() > 0) {
                intent.setClass(this, AnswerActivity.class);
                intent.putExtra("type", 0);
                startActivity(intent);
            } else {
                ToastUtils.postToast("体力恢复后继续！");
            }
        } else if (view.getId() == R.id.item_ranking) {
            //排行榜
            intent.setClass(this, RankActivity.class);
            // This ranking entry passes a type extra, while the ranking button further down passes
            // a title extra instead.
            intent.putExtra("type", 0);
            startActivity(intent);
        } else if (view.getId() == R.id.game_relive) {
            //复活赛
            if (UserManager.getInstance().getUserInfo().getHealth_point() > 0) {
                intent.setClass(this, ReLiveAnswerActivity.class);
                startActivity(intent);
            } else {
                ToastUtils.postToast("体力恢复后继续！");
            }
        } else if (view.getId() == R.id.game_theme) {
            //主题赛
            intent.setClass(this, ThemeGameListActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.game_timelimit) {
            //限时赛
            checkLifeAndStart();
        } else if (view.getId() == R.id.game_rank) {
            //限时赛排行榜
            intent.setClass(this, RankActivity.class);
            intent.putExtra("title", "限时赛");
            startActivity(intent);
        } else if (view.getId() == R.id.game_fighting) {
            //对战角色选择
            intent.setClass(this, FightingRoleSelectActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.game_brief) {
            //游戏攻略
            intent.setClass(this, GameBriefActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 限时赛&检查体力
     */
    private void checkLifeAndStart() {
        // user_id is appended after an "&", which relies on the URL from ApiUrls.getUrl already
        // carrying a query string.
        OkHttpClient client = TrustedHttpClients.getClient(this);
        final String url = ApiUrls.getUrl(ApiUrls.LIFE_CHECK) + "&user_id=" + UserManager.getInstance().getUserInfo().getUser_id();
        LogUtil2.debug(TAG, url);
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        // A failed request and life_num 0 or missing are told with a toast; non-200 codes are
        // dropped silently.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.postToast("当前无网络，请检查网络！");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on OkHttp's callback thread because string() blocks; only the
                // finished text is handed to the UI thread.
                final String body = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(body)) {
                            LogUtil2.debug(TAG, "resp:" + body);
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                if (jsonObject.has("code") && jsonObject.optInt("code") == 200) {
                                    // getString checks that data is present and non-empty before
                                    // getJSONObject; a data value that is not an object throws
                                    // JSONException, which is only printed.
                                    if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
                                        JSONObject data = jsonObject.getJSONObject("data");
                                        if (data.has("life_num") && data.optInt("life_num") > 0) {
                                            Intent intent = new Intent();
                                            intent.setClass(MainActivity.this, AnswerActivity.class);
                                            // Opens AnswerActivity with type 0, the same extra the
                                            // daily item sends.
                                            intent.putExtra("type", 0);
                                            startActivity(intent);
                                        } else {
                                            ToastUtils.postToast("体力值恢复后继续！");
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
     * 刷新用户信息
     */
    private void loadUserInfo(final int from, int user_id, String token) {
        LogUtil2.debug(TAG, "form:" + from + "---user_id:" + user_id);
        OkHttpClient client = TrustedHttpClients.getClient(this);
        // Sends user_id and token as a form-encoded POST body rather than as query parameters.
        RequestBody body = new FormBody.Builder()
                .add("user_id", String.valueOf(user_id))
                .add("token", token)
                .build();
        LogUtil2.debug(TAG, ApiUrls.getUrl(ApiUrls.USER_INFO));
        Request request = new Request.Builder()
                .url(ApiUrls.getUrl(ApiUrls.USER_INFO))
                .post(body)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is only logged; the screen keeps the cached values painted in
                // onResume.
                LogUtil2.debug(TAG, "resp:null");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read on the callback thread for the same reason as in checkLifeAndStart:
                // string() blocks.
                final String body = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil2.debug(TAG, "resp:" + body);
                        if (!TextUtils.isEmpty(body)) {
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                if (jsonObject.has("code") && jsonObject.getInt("code") == 200) {
                                    if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
                                        JSONObject data = jsonObject.getJSONObject("data");
                                        // Fields are written into the shared UserInfo in place, so
                                        // healthRecoverTask sees the new health and recover_time
                                        // on its next tick.
                                        UserInfo userInfo = UserManager.getInstance().getUserInfo();
                                        userInfo.setNickname(data.optString("nickname", ""));
                                        userInfo.setTag_id(data.optInt("tag_id", 0));
                                        userInfo.setType(data.optInt("type", 0));
                                        userInfo.setCoin(data.optString("coin", ""));
                                        // token, rank, session_key and the revive fields are only
                                        // overwritten when present, keeping stored values
                                        // otherwise; the remaining fields fall back to empty or 0
                                        // when the reply omits them.
                                        if (data.has("token")) {
                                            userInfo.setToken(data.optString("token", ""));
                                        }
                                        userInfo.setActivity_bg(data.optString("activity_bg", ""));
                                        userInfo.setTag_id(data.optInt("tag_id", 0));
                                        userInfo.setReward(data.optInt("reward", 0));
                                        userInfo.setTime(data.optInt("time", 0));
                                        userInfo.setHealth_point(data.optInt("health_point", 0));
                                        userInfo.setRecover_time(data.optInt("recover_time", 0));
                                        userInfo.setHealth_total_time(data.optInt("health_total_time", 0));
                                        if (data.has("rank")) {
                                            // rank is parsed from its string form with the
                                            // inherited gson instance.
                                            Rank rank = gson.fromJson(data.getString("rank"), Rank.class);
                                            userInfo.setRank(rank);
                                        }
                                        if (data.has("session_key")) {
                                            userInfo.setSession_key(data.optString("session_key", ""));
                                        }
                                        if (data.has("revive_config_time")) {
                                            userInfo.setRevive_config_time(data.optInt("revive_config_time", 0));
                                        }
                                        if (data.has("revive_question_num")) {
                                            userInfo.setRevive_question_num(data.optInt("revive_question_num", 0));
                                        }

                                        // from is not in the reply; it is carried over from the
                                        // argument so the saved copy keeps it.
                                        userInfo.setFrom(from);
                                        // Saves the merged object as JSON under the "userInfo"
                                        // preference key.
                                        PreferenceUtil.putString("userInfo", gson.toJson(userInfo));

                                        // Only the coin text is refreshed here; nickname, reward
                                        // and time stay as onResume drew them, and hearts change
                                        // only on the next countdown tick.
                                        if (!TextUtils.isEmpty(userInfo.getCoin())) {
                                            seeCountText.setText(userInfo.getCoin());
                                        } else {
                                            seeCountText.setText("0");
                                        }

                                        // The task is only restarted when health is below 5. At
                                        // full health it would stop after one tick anyway. Nor is
                                        // it restarted once onDestroy has removed it.
                                        if (userInfo.getHealth_point() < 5 && getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
                                            handler.removeCallbacks(healthRecoverTask);
                                            handler.postDelayed(healthRecoverTask, 1000);
                                        }
                                    }
                                } else {
                                    // A reply whose code is missing or not 200 shows the failure
                                    // toast, while a 200 reply with empty data shows nothing.
                                    ToastUtils.postToast("获取用户信息失败！");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // An empty body gets the same failure toast as a non-200 code.
                            ToastUtils.postToast("获取用户信息失败！");
                        }
                    }
                });
            }
        });
    }

    /**
     * 检查升级
     */
    private void checkUpdate() {
        OkHttpClient client = TrustedHttpClients.getClient(this);
        String url = ApiUrls.getUrl(ApiUrls.UPDATE_INFO) + "&user_id=" + UserManager.getInstance().getUserInfo().getUser_id();
        LogUtil2.debug(TAG, url);
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(body)) {
                            LogUtil2.debug(TAG, "resp:" + body);
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                if (jsonObject.has("code") && jsonObject.optInt("code") == 200) {
                                    if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
                                        JSONObject data = jsonObject.getJSONObject("data");
                                        // Any positive android_is_update value opens the dialog
                                        // and is passed to it unchanged as code; 0 or a missing
                                        // key shows nothing.
                                        int code = data.optInt("android_is_update", 0);
                                        if (code > 0) {
                                            String title = data.optString("android_update_title", "");
                                            String content = data.optString("android_update_content", "");
                                            String downloadUrl = data.optString("android_update_url", "");
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("code", code);
                                            bundle.putString("title", title);
                                            bundle.putString("content", content);
                                            bundle.putString("url", downloadUrl);
                                            UpdateDialog.newInstance(bundle).showIn(MainActivity.this);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending posts stops the countdown from touching this activity's views after it
        // is destroyed.
        if (handler != null) {
            handler.removeCallbacks(healthRecoverTask);
        }
    }

    /**
     * Time of the last back press that showed the exit hint; it starts at 0, so the first press
     * always shows the hint.
     */
    private long lastBackPressTime;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Two back presses within 2000 ms exit: the first only shows the hint and records the
        // time, the second finishes and calls App's exitProcess. Presses at t and t+1500 exit; at
        // t and t+2500 the second press just shows the hint again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                ToastUtils.postToast("再按一次退出程序");
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
                App.getInstance().exitProcess();
            }
            // Returning true consumes the back key, so the default back handling never finishes
            // the activity on the first press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
