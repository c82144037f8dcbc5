/*
 * Shows a leaderboard for one tag, passed as the intent's "type" extra, in a friends scope or a
 * world-cup scope, and over today or the current week. onResume picks the scope from the user's
 * getFrom value and calls loadRankList, and so do the day, week and scope tabs; selectedTab and
 * isToday are the shared state each of these sets before that call. loadRankList updates the
 * indicator and hint, fetches the board over OkHttp and, back on the UI thread, fills RankAdapter
 * or falls back to the empty layout. When the current user is in the list, showSelfRank fills a
 * separate row with their place, name, score and reward.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.priratra.mozhao.R;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.adapter.RankAdapter;
import com.priratra.mozhao.bean.RankUserInfo;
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

public class RankActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = RankActivity.class.getSimpleName();
    /**
     * Spacer given the status bar's height on KitKat and later; on older versions it is left as
     * the layout defines it.
     */
    private View virtualBar;

    private ImageView backButton;
    private TextView titleView;
    /**
     * 1 asks for today's board and 0 for the week's; it is sent as is_today and keeps its value
     * across scope changes and resumes, unlike selectedTab, which onResume resets.
     */
    private int isToday = 1;

    private TextView dayTab;
    private TextView weekTab;
    private RelativeLayout friendTab;
    private RelativeLayout worldCupTab;
    private View friendIndicator;
    private View worldCupIndicator;
    private TextView hintView;
    private LinearLayout emptyLayout;
    private RecyclerView rankList;

    private RankAdapter rankAdapter;
    /**
     * Picks both the endpoint and the hint text in loadRankList; only 0 and 1 are ever assigned.
     */
    private int selectedTab = 0;//0-好友;1-世界杯

    /**
     * Row for the current user's own place; it is hidden whenever the loaded list lacks them,
     * holds nothing, or the request fails.
     */
    private RelativeLayout rankLayout;
    private CircleImageView avatarView;
    private ImageView rankBg;
    private TextView rankView;
    private TextView nameView;
    private TextView answerCountView;
    private TextView coinView;

    private LinearLayout shareLayout;

    /**
     * Tag id from the "type" extra, 0 when absent; it is sent as tag_id on every load and passed
     * on to ShareActivity.
     */
    private int type;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank_layout);

        // On KitKat and later the spacer takes the status bar's height, so the content below it
        // starts under the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            virtualBar = findViewById(R.id.virtual_bar);
            virtualBar.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.getStatusBarHeight(RankActivity.this));
            virtualBar.setLayoutParams(params);
        }

        backButton = (ImageView) findViewById(R.id.back);
        titleView = (TextView) findViewById(R.id.title);

        type = getIntent().getIntExtra("type", 0);
        // With no "title" extra the title is left blank rather than showing the suffix on its own.
        titleView.setText(getIntent().hasExtra("title") ? getIntent().getStringExtra("title") + "排行榜" : "");


        backButton.setOnClickListener(this);
        // initViews must run here, before onResume, which reads friendTab and the other views it
        // finds.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the board is fetched again each time and the
        // scope is reset. A getFrom of 1 shows both tabs and selects friends; any other value
        // hides the friend tab and selects world cup. isToday is not reset, so the day or week
        // choice survives.
        if (UserManager.getInstance().getUser().getFrom() == 1) {
            friendTab.setVisibility(View.VISIBLE);
            worldCupTab.setVisibility(View.VISIBLE);
            selectedTab = 0;
            loadRankList(type, isToday);
        } else {
            friendTab.setVisibility(View.GONE);
            worldCupTab.setVisibility(View.VISIBLE);
            selectedTab = 1;
            loadRankList(type, isToday);
        }
    }

    /**
     * Looks up the list and self-rank views and routes the tab and share clicks to onClick; the
     * adapter starts empty and only loadRankList fills it.
     */
    private void initViews() {
        dayTab = (TextView) findViewById(R.id.rank_day);//今日
        weekTab = (TextView) findViewById(R.id.rank_week);//每周
        friendTab = (RelativeLayout) findViewById(R.id.tab_friend_layout);
        worldCupTab = (RelativeLayout) findViewById(R.id.tab_worldcup_layout);
        friendIndicator = findViewById(R.id.tab_friend_indicator);
        worldCupIndicator = findViewById(R.id.tab_worldcup_indicator);
        hintView = (TextView) findViewById(R.id.hint);
        emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
        rankList = (RecyclerView) findViewById(R.id.rank_list);
        rankList.setLayoutManager(new LinearLayoutManager(this));
        rankAdapter = new RankAdapter(this);
        rankList.setAdapter(rankAdapter);

        rankLayout = (RelativeLayout) findViewById(R.id.rank_layout);
        avatarView = (CircleImageView) findViewById(R.id.avatar);
        rankBg = (ImageView) findViewById(R.id.rank_bg);
        rankView = (TextView) findViewById(R.id.rank);
        nameView = (TextView) findViewById(R.id.name);
        answerCountView = (TextView) findViewById(R.id.answer_count);
        coinView = (TextView) findViewById(R.id.coin);

        shareLayout = (LinearLayout) findViewById(R.id.share_layout);

        // typeface, like gson in loadRankList, is an inherited field rather than one declared in
        // this class.
        coinView.setTypeface(typeface);

        shareLayout.setOnClickListener(this);

        dayTab.setOnClickListener(this);
        weekTab.setOnClickListener(this);
        friendTab.setOnClickListener(this);
        worldCupTab.setOnClickListener(this);

    }

    /**
     * Sets the tab indicator and hint for the current selectedTab and today, then requests that
     * board with tagId, the user's id and today appended as query parameters to the built base
     * URL. For example, with selectedTab 1 and today 0, the world-cup endpoint is called with
     * is_today=0, and the weekly hint that mentions the top-100 cap is shown. The reply is handled
     * on the UI thread. Each branch that finds no usable list hides the self row and the list and
     * shows the empty layout.
     */
    private void loadRankList(int tagId, int today) {
        if (selectedTab == 0) {
            friendIndicator.setVisibility(View.VISIBLE);
            worldCupIndicator.setVisibility(View.INVISIBLE);
            if (today > 0) {
                hintView.setText("按今天最好成绩排名，每日凌晨刷新");
            } else {
                hintView.setText("按每周最好成绩排名，每周一凌晨刷新");
            }
        } else if (selectedTab == 1) {
            friendIndicator.setVisibility(View.INVISIBLE);
            worldCupIndicator.setVisibility(View.VISIBLE);
            if (today > 0) {
                hintView.setText("按今天最好成绩排名，每日凌晨刷新，只显示前100名");
            } else {
                hintView.setText("按每周最好成绩排名，每周一凌晨刷新，只显示前100名");
            }
        }
        // Each callback path calls hideLoading to match this, including a parse failure through
        // the finally block.
        showLoading();
        OkHttpClient client = TrustedHttpClients.getClient(RankActivity.this);
        String url = "";
        if (selectedTab == 0) {
            //好友排行榜
            url = ApiUrls.buildUrl(ApiUrls.RANKING_FRIENDS) + "&tag_id=" + tagId + "&user_id=" + UserManager.getInstance().getUser().getUser_id() + "&is_today=" + today;

        } else if (selectedTab == 1) {
            //世界杯排行榜
            url = ApiUrls.buildUrl(ApiUrls.RANKING_WORLDCUP) + "&tag_id=" + tagId + "&user_id=" + UserManager.getInstance().getUser().getUser_id() + "&is_today=" + today;

        }
        LogUtil2.debug(TAG, url);
        Request request = new Request.Builder().url(url).build();
        // enqueue runs both callbacks on an OkHttp worker thread, which is why every view change
        // is posted through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure the previous selection's list gives way to the empty
                // layout, and the user is told.
                hideLoading();
                RankActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rankLayout.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        RankActivity.this.rankList.setVisibility(View.INVISIBLE);
                        ToastUtils.postToast(getResources().getString(R.string.hint_no_net));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, off the UI thread; string() consumes it, so it can be
                // read only once.
                String resp = response.body().string();
                RankActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil2.debug(TAG, "resp:" + resp);
                        if (!TextUtils.isEmpty(resp)) {
                            try {
                                JSONObject object = new JSONObject(resp);
                                // A reply counts only with code 200. Any other code, or a missing
                                // one, falls to the empty layout without a toast.
                                if (object.has("code") && object.getInt("code") == 200) {
                                    // getString serves only to test for an empty data value before
                                    // it is read as an object; a data value that is not an object
                                    // throws JSONException, which is caught below.
                                    if (object.has("data") && !TextUtils.isEmpty(object.getString("data"))) {
                                        JSONObject dataObject = object.getJSONObject("data");
                                        if (dataObject.has("list")) {
                                            JSONArray rankArray = dataObject.getJSONArray("list");

                                            // Gson turns the list's JSON text into RankUserInfo
                                            // objects; list order is taken as rank order.
                                            ArrayList<RankUserInfo> users = gson
                                                    .fromJson(rankArray.toString(),
                                                            new TypeToken<ArrayList<RankUserInfo>>() {
                                                            }.getType());
                                            if (users != null && users.size() > 0) {
                                                emptyLayout.setVisibility(View.INVISIBLE);
                                                RankActivity.this.rankList.setVisibility(View.VISIBLE);
                                                rankAdapter.setUsers(users);
                                                boolean rankSelf = false;
                                                // Scans for the current user. The index i of the
                                                // first match is passed to showSelfRank as a
                                                // zero-based rank, so the third entry shows as 3.
                                                for (int i=0;i<users.size();i++) {
                                                    if (users.get(i).getUser_id() == UserManager.getInstance().getUser().getUser_id()) {
                                                        //排行榜中有自己的数据
                                                        rankLayout.setVisibility(View.VISIBLE);
                                                        showSelfRank(users.get(i), i);
                                                        rankSelf = true;
                                                        break;
                                                    }
                                                }
                                                if (!rankSelf) {
                                                    //自己不在排行榜里
                                                    rankLayout.setVisibility(View.GONE);
                                                }
                                            } else {
                                                rankLayout.setVisibility(View.GONE);
                                                emptyLayout.setVisibility(View.VISIBLE);
                                                RankActivity.this.rankList.setVisibility(View.INVISIBLE);
                                            }
                                        } else {
                                            //没数据
                                            rankLayout.setVisibility(View.GONE);
                                            emptyLayout.setVisibility(View.VISIBLE);
                                            RankActivity.this.rankList.setVisibility(View.INVISIBLE);
                                        }
                                    } else {
                                        //没数据
                                        rankLayout.setVisibility(View.GONE);
                                        emptyLayout.setVisibility(View.VISIBLE);
                                        RankActivity.this.rankList.setVisibility(View.INVISIBLE);
                                    }
                                } else {
                                    //没数据
                                    rankLayout.setVisibility(View.GONE);
                                    emptyLayout.setVisibility(View.VISIBLE);
                                    RankActivity.this.rankList.setVisibility(View.INVISIBLE);
                                }
                            } catch (JSONException e) {
                                // A malformed reply is only logged: the previous list, self row
                                // and empty layout stay as they were, and only the loading state
                                // is cleared.
                                e.printStackTrace();
                            } finally {
                                hideLoading();
                            }

                        } else {
                            // An empty body is the only reply that shows a toast.
                            hideLoading();
                            rankLayout.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                            RankActivity.this.rankList.setVisibility(View.INVISIBLE);
                            ToastUtils.postToast("数据有误！");
                        }
                    }
                });
            }
        });
    }

    /**
     * rank is the zero-based list index. Index 0 shows the rank background with opaque white text,
     * indexes 1 and 2 each get their own text color, and from index 3 on the text is white again.
     * The number shown is rank + 1, so index 0 reads 1.
     */
    private void showSelfRank(RankUserInfo user, int rank) {
        if (!TextUtils.isEmpty(user.getAvatar())) {
            // Glide loads the avatar URL asynchronously; with no URL the default avatar drawable
            // is set, so an earlier image is not left behind.
            Glide.with(this).load(user.getAvatar()).into(avatarView);
        } else {
            avatarView.setImageResource(R.drawable.icon_default_avatar);
        }

        if (rank == 0) {
            rankBg.setVisibility(View.VISIBLE);
        } else {
            rankBg.setVisibility(View.GONE);
        }

        if (rank == 0) {
            rankView.setTextColor(0xFFFFFFFF);
        } else if (rank == 1) {
            rankView.setTextColor(0xFF93C4F4);
        } else if (rank == 2) {
            rankView.setTextColor(0xFFC07A4C);
        } else {
            rankView.setTextColor(0xFFFFFFFF);
        }
        rankView.setText(String.valueOf(rank + 1));

        nameView.setText(user.getNickname());
        answerCountView.setText("答对" + String.valueOf(user.getBest_score()) + "道题");
        coinView.setText(String.valueOf(user.getReward()));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent = new Intent();
        switch (id) {
            case R.id.back:
                finish();
                break;
            // The day and week tabs swap the two tab backgrounds, set isToday and reload the
            // current scope; the scope tabs further down change selectedTab and keep isToday.
            case R.id.rank_day:
                dayTab.setBackgroundResource(R.drawable.bg_rank_top_left_selected);
                weekTab.setBackgroundResource(R.drawable.bg_rank_top_right_unselected);
                isToday = 1;
                loadRankList(type, isToday);
                break;
            case R.id.rank_week:
                dayTab.setBackgroundResource(R.drawable.bg_rank_top_left_unselected);
                weekTab.setBackgroundResource(R.drawable.bg_rank_top_right_selected);
                isToday = 0;
                loadRankList(type, isToday);
                break;
            case R.id.share_layout:
                // A getFrom of 0 sends the user to LoginActivity instead of sharing; any other
                // value opens ShareActivity for the same tag.
                if (UserManager.getInstance().getUser().getFrom() == 0) {
                    intent.setClass(RankActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    intent.putExtra("type", type);
                    intent.setClass(RankActivity.this, ShareActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.tab_friend_layout:
                //好友排行榜
                selectedTab = 0;
                loadRankList(type, isToday);
                break;
            case R.id.tab_worldcup_layout:
                //世界杯
                selectedTab = 1;
                loadRankList(type, isToday);
                break;
        }
    }
}
