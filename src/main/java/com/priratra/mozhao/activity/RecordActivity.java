/*
 * Lists the answered videos that the record endpoint returns, fetched page by page and appended to
 * a VideoListAdapter as the list is scrolled. onCreate marks the answer tab, attaches an
 * EndlessScrollListener whose onLoadMore asks loadPage for the page after the last loaded one, and
 * loads page 1. loadPage posts to the endpoint and, on the main thread through a Handler, records
 * the page, appends any answer_list entries and switches between the list and the hint layout. The
 * publish and answer tabs only move the indicator through switchTab.
 */
package com.priratra.mozhao.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

import com.google.gson.reflect.TypeToken;
import com.priratra.mozhao.R;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.adapter.VideoListAdapter;
import com.priratra.mozhao.bean.HomeVideoBean;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.ScreenUtils;
import com.priratra.mozhao.util.ToastUtils;
import com.priratra.mozhao.util.TrustedHttpClients;
import com.priratra.mozhao.util.Utils;
import com.priratra.mozhao.widgets.EndlessScrollListener;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = RecordActivity.class.getSimpleName();
    private View virtualBar;

    private UserInfo user;



    private ImageView backButton;

    private LinearLayout publishLayout;//发布
    private TextView publishTab;
    private View publishIndicator;
    private LinearLayout answerLayout;//作答
    private TextView answerTab;
    private View answerIndicator;
    private RelativeLayout hintLayout;
    private RecyclerView listView;

    private LinearLayoutManager layoutManager;
    private VideoListAdapter adapter;
    /**
     * Tab ids compared in switchTab; TAB_COUNT is the bound a tab id must stay under.
     */
    private int TAB_PUBLISH = 0;
    private int TAB_ANSWER = 1;
    private int TAB_COUNT = 2;
    /**
     * Created on the main thread together with the activity, so posting to it brings the OkHttp
     * callbacks back to the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * -1 matches no tab, so the first switchTab call always takes effect.
     */
    private int currentTab = -1;
    /**
     * The last page loaded, starting at 1. The scroll listener asks for the page after it, and
     * it advances only when that reply is read, so a page that fails is the next one asked for.
     */
    private int page = 1;
    private EndlessScrollListener scrollListener;

    private ArrayList<HomeVideoBean> publishList = new ArrayList<>();
    private ArrayList<HomeVideoBean> answerList = new ArrayList<>();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_layout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            virtualBar = findViewById(R.id.virtual_bar);
            virtualBar.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.getStatusBarHeight(RecordActivity.this));
            virtualBar.setLayoutParams(params);
        }
        backButton = (ImageView) findViewById(R.id.back);

        publishLayout = (LinearLayout) findViewById(R.id.publish_layout);
        publishTab = (TextView) findViewById(R.id.publish);
        publishIndicator = findViewById(R.id.publish_indicator);

        answerLayout = (LinearLayout) findViewById(R.id.answer_layout);
        answerTab = (TextView) findViewById(R.id.answer);
        answerIndicator = findViewById(R.id.answer_indicator);

        hintLayout = (RelativeLayout) findViewById(R.id.hint_layout);
        listView = (RecyclerView) findViewById(R.id.listview);

        backButton.setOnClickListener(this);

        publishLayout.setOnClickListener(this);
        answerLayout.setOnClickListener(this);

        // Because currentTab starts at -1, switchTab already sets it to the answer tab, which is
        // the one shown first.
        switchTab(TAB_ANSWER);
        currentTab = TAB_ANSWER;
        adapter = new VideoListAdapter(this);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                // The activity's page field is used, so the count persists across scroll
                // callbacks. loadPage advances it once the page arrives.
                loadPage(RecordActivity.this.page + 1);
            }
        };
        listView.addOnScrollListener(scrollListener);
        listView.setAdapter(adapter);

        user = UserManager.getInstance().getUser();
        // Loads page 1, the initial value of page.
        loadPage(page);

    }

    /**
     * page is sent twice: in the query string and as a form field of the POST. With no network, or
     * an unknown network type, the method shows a toast and reports a failed load to the scroll
     * listener without making a request. On a reply, the code must be 200 and data must be present
     * before anything changes.
     */
    private void loadPage(final int page) {
        Utils.NetType netType = Utils.getNetType();
        if (netType == Utils.NetType.NO_NET || netType == Utils.NetType.UNKNOWN) {
            ToastUtils.postToast(getResources().getString(R.string.hint_no_net));
            scrollListener.loadFailed();
        } else {
            OkHttpClient client = TrustedHttpClients.getClient(this);
            String url = ApiUrls.buildUrl(ApiUrls.USER_RECORD)
                    + "&page=" + String.valueOf(page);
            LogUtil2.debug(TAG, url);

            FormBody body = new FormBody.Builder()
                    .add("page", String.valueOf(page))
                    .build();

            Request request = new Request.Builder().url(url).post(body).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failed request is logged, and the list and hint layout stay as they were;
                    // the next scroll to the end asks for the page again.
                    LogUtil2.debug(TAG, "fail:" + e.getMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollListener.loadFailed();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String resp = response.body().string();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(resp)) {
                                LogUtil2.debug(TAG, "resp:" + resp);
                                try {
                                    JSONObject object = new JSONObject(resp);
                                    if (object.has("code") && object.getInt("code") == 200) {
                                        if (object.has("data")) {
                                            JSONObject objectData = object.getJSONObject("data");
                                            // page is stored before the list is examined, so an
                                            // empty page still counts as loaded and the next
                                            // onLoadMore asks for page + 1.
                                            RecordActivity.this.page = page;
                                            //查询用户作答的题目列表
                                            if (objectData.has("answer_list")
                                                    && objectData.getJSONArray("answer_list").length() > 0) {
                                                ArrayList<HomeVideoBean> videos = gson
                                                        .fromJson(objectData.getString("answer_list"),
                                                                new TypeToken<ArrayList<HomeVideoBean>>() {
                                                                }.getType());
                                                if (videos.size() > 0) {
                                                    // Videos are appended rather than replaced, so pages
                                                    // build up in the order they load.
                                                    adapter.addVideos(videos);
                                                }
                                            }

                                            // The hint shows only while the adapter holds nothing
                                            // from any page loaded so far; for example, page 1
                                            // with an empty answer_list shows it.
                                            if (adapter.getVideos().size() == 0) {
                                                hintLayout.setVisibility(View.VISIBLE);
                                                listView.setVisibility(View.GONE);
                                            } else {
                                                hintLayout.setVisibility(View.GONE);
                                                listView.setVisibility(View.VISIBLE);
                                            }

                                        }
                                    }
                                } catch (JSONException e) {
                                    // A JSONException is only logged; if it came after data was
                                    // read, page has already advanced.
                                    e.printStackTrace();
                                }

                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.publish_layout:
                switchTab(TAB_PUBLISH);
                break;
            case R.id.answer_layout:
                switchTab(TAB_ANSWER);
                break;
        }
    }

    /**
     * Ignores a repeat of the current tab and any value at or above TAB_COUNT; otherwise it
     * records the tab and shows only that tab's indicator. It does not touch the adapter or
     * reload, so the list keeps showing what loadPage added.
     */
    private void switchTab(int tab) {

        if (currentTab != tab && tab < TAB_COUNT) {
            currentTab = tab;
            if (tab == TAB_PUBLISH) {
                publishIndicator.setVisibility(View.VISIBLE);
                answerIndicator.setVisibility(View.INVISIBLE);
            } else if (tab == TAB_ANSWER) {
                publishIndicator.setVisibility(View.INVISIBLE);
                answerIndicator.setVisibility(View.VISIBLE);
            }
        }
    }
}
