/*
 * Shows a theme challenge screen with the logged-in user's avatar and nickname, the theme's title,
 * rank badge, rank name and background from the "info" extra, and a ranking list fetched from the
 * server. The "type" extra is read once in onCreate and reused by every later step: the rank
 * request, the grade screen, the full ranking and the answer screen. Both network calls read the
 * response body on the OkHttp worker thread and then switch to the UI thread with runOnUiThread
 * before touching views or the adapter. Starting a game first asks the server for the user's life
 * count and opens AnswerActivity only when it is positive.
 */
package com.priratra.mozhao.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.reflect.TypeToken;
import com.priratra.mozhao.R;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.adapter.RankAdapter;
import com.priratra.mozhao.bean.RankUserInfo;
import com.priratra.mozhao.bean.ThemeGameBean;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.ScreenUtils;
import com.priratra.mozhao.util.ToastUtils;
import com.priratra.mozhao.util.TrustedHttpClients;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartThemeGameActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = StartThemeGameActivity.class.getSimpleName();

    /**
     * Status bar spacer; it is looked up and shown only on API 19 and above, so on older devices
     * this field stays null.
     */
    private View virtualBar;

    private CircleImageView avatarView; // 用户头像
    private ImageView bgAvatarView; // 主题背景图
    private TextView nameView; // 昵称
    private ImageView gradeView; // 等级
    private TextView gradeNameView; // 等级名称
    private ImageView codeView; // 我的成绩

    private TextView startView; // 开始
    private TextView moreView; // 更多
    private RecyclerView rankList; // 排行榜列表
    private RankAdapter rankAdapter;
    private ImageView backButton;
    private TextView titleView;
    /**
     * Read from the "type" int extra, defaulting to 0 when absent; sent as tag_id in the rank
     * request and forwarded to the grade, rank and answer screens.
     */
    private int type;
    /**
     * Stays null unless the "info" extra is present; the more button turns a null or empty value
     * into "".
     */
    private String tagName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_theme_game_layout);
        // The spacer is given the status bar height so content starts below it; the LinearLayout
        // params assume the spacer sits in a LinearLayout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            virtualBar = findViewById(R.id.virtual_bar);
            virtualBar.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ScreenUtils.getStatusBarHeight(this));
            virtualBar.setLayoutParams(layoutParams);
        }
        type = getIntent().getIntExtra("type",0);
        titleView = findViewById(R.id.title);
        backButton = findViewById(R.id.back);
        avatarView = findViewById(R.id.avatar);
        bgAvatarView = findViewById(R.id.bg_avatar);
        nameView = findViewById(R.id.name);
        gradeView = findViewById(R.id.grade);
        gradeNameView = findViewById(R.id.grade_name);
        codeView = findViewById(R.id.code);
        startView = findViewById(R.id.start);
        moreView = findViewById(R.id.more);
        rankList = findViewById(R.id.ranks);
        rankList.setLayoutManager(new LinearLayoutManager(this));
        rankAdapter = new RankAdapter(this);
        rankList.setAdapter(rankAdapter);

        // The placeholder shows in the avatar view while Glide loads the user's avatar.
        RequestOptions options = new RequestOptions();
        options.placeholder(R.drawable.icon_default_avatar);
        Glide.with(this).load(UserManager.getInstance().getUserInfo().getAvatar()).apply(options).into(avatarView);
        nameView.setText(UserManager.getInstance().getUserInfo().getNickname());

        // Title, badge, rank name and background are set only from this extra; without it they
        // keep their layout defaults and tagName stays null.
        if(getIntent().hasExtra("info")) {
            ThemeGameBean gameBean = (ThemeGameBean) getIntent().getSerializableExtra("info");
            tagName = gameBean.getTag_name();
            titleView.setText(gameBean.getTag_name() + "挑战赛");
            Glide.with(this).load(gameBean.getRank_img()).into(gradeView);
            gradeNameView.setText(gameBean.getRank_name());
            // The layout's background is replaced only when the theme supplies a non-empty
            // background URL.
            if (!TextUtils.isEmpty(gameBean.getTheme_index_bg()))
                Glide.with(this).load(gameBean.getTheme_index_bg()).into(bgAvatarView);
        }
        loadRanks(type);

        backButton.setOnClickListener(this);
        codeView.setOnClickListener(this);
        startView.setOnClickListener(this);
        moreView.setOnClickListener(this);
    }

    /**
     * Parameters are appended with "&", so the THEME_RANK base URL is expected to already carry a
     * query string. The loading indicator is hidden on network failure, on an empty body (with an
     * error toast), and through finally on every parsed path, including a JSONException.
     */
    private void loadRanks(int tag_id) {
        showLoading();
        OkHttpClient client = TrustedHttpClients.getClient(this);
        String url = ApiUrls.getUrl(ApiUrls.THEME_RANK) + "&tag_id=" + tag_id+"&user_id="+UserManager.getInstance().getUserInfo().getUser_id();
        LogUtil2.debug(TAG, url);
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideLoading();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // string() reads the whole body, so it is called here on the worker thread; only
                // the finished string is passed to the UI thread.
                final String body = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil2.debug(TAG, "resp:" + body);
                        if(!TextUtils.isEmpty(body)) {
                            try {
                                JSONObject object = new JSONObject(body);
                                if (object.has("code") && object.getInt("code") == 200) {
                                    // If "data" is present but is not a JSON object, getJSONObject
                                    // throws JSONException; the catch below logs it and finally
                                    // still hides the loading indicator.
                                    if (object.has("data") && !TextUtils.isEmpty(object.getString("data"))) {
                                        JSONObject dataObject = object.getJSONObject("data");
                                        if (dataObject.has("list")) {
                                            JSONArray array = dataObject.getJSONArray("list");
                                            // The TypeToken keeps the generic element type, so
                                            // Gson (the inherited gson field) builds RankUserInfo
                                            // objects rather than maps.
                                            ArrayList<RankUserInfo> users = gson.fromJson(array.toString(),
                                                    new TypeToken<ArrayList<RankUserInfo>>() {
                                                    }.getType());
                                            // An empty or null list is ignored, so the adapter
                                            // keeps whatever rows it already had.
                                            if (users != null && users.size() > 0)
                                                rankAdapter.setUsers(users);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {
                                hideLoading();
                            }
                        } else {
                            hideLoading();
                            ToastUtils.postToast("数据有误！");
                        }
                    }
                });
            }
        });
    }

    /**
     * No loading indicator is shown for this check. A network failure shows the no-network toast.
     * An empty body, a code other than 200, or empty data does nothing at all, so the tap appears
     * to have no effect.
     */
    private void startAnswer() {
        OkHttpClient client = TrustedHttpClients.getClient(this);
        String url = ApiUrls.getUrl(ApiUrls.LIFE_INFO) + "&user_id=" + UserManager.getInstance().getUserInfo().getUser_id();
        LogUtil2.debug(TAG, url);
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.postToast(getResources().getString(R.string.hint_no_net));
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String body = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!TextUtils.isEmpty(body)) {
                            LogUtil2.debug(TAG, "resp:" + body);
                            try {
                                JSONObject object = new JSONObject(body);
                                // optInt returns 0 for a missing or non-numeric code, so such
                                // responses fall through quietly instead of throwing.
                                if (object.has("code") && object.optInt("code") == 200) {
                                    if (object.has("data") && !TextUtils.isEmpty(object.getString("data"))) {
                                        JSONObject dataObject = object.getJSONObject("data");
                                        // optInt also makes a missing or non-numeric life_num
                                        // count as 0, which shows the stamina toast, for example
                                        // life_num 0 or "abc" gives the toast and 1 opens the
                                        // answer screen.
                                        if (dataObject.has("life_num") && dataObject.optInt("life_num") > 0) {
                                            Intent intent = new Intent();
                                            intent.setClass(StartThemeGameActivity.this, AnswerActivity.class);
                                            // The answer screen receives the same type that was
                                            // used for the rank list.
                                            intent.putExtra("type", type);
                                            startActivity(intent);
                                        } else
                                            ToastUtils.postToast("体力值恢复后继续！");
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.code:
                Intent intent =new Intent();
                // Type 28 opens MyGradeForDouYinActivity and every other type opens
                // MyGradeActivity; both get the type under the key "tag_id", not "type".
                if(type==28){
                    intent.setClass(this,MyGradeForDouYinActivity.class);
                    intent.putExtra("tag_id",type);
                }else {
                    intent.setClass(this,MyGradeActivity.class);
                    intent.putExtra("tag_id",type);
                }
                startActivity(intent);
                break;
            case R.id.start:
               startAnswer();
                break;
            case R.id.more:
                // Switch cases share one scope, so this reuses the intent variable declared in the
                // code case and must assign it a new Intent here.
                intent =new Intent();
                intent.setClass(this, RankActivity.class);
                intent.putExtra("type",type);
                // The title extra is never null: it is "" whenever no "info" extra supplied a tag
                // name.
                intent.putExtra("title",!TextUtils.isEmpty(tagName)?tagName:"");
                startActivity(intent);
                break;
        }
    }
}
