/*
 * Shows a paged list of home videos in a RecyclerView wrapped in a SmartRefreshLayout with
 * pull-to-refresh and load-more. Every load goes through loadVideos, which sends a GET to the list
 * URL with the page number appended. The JSON is parsed after the Handler posts it, and the video
 * beans go to VideoListAdapter. The page field holds the last page whose items were added. A
 * page-1 reply clears the adapter first, and every finished request, good or failed, ends both the
 * refresh and load-more indicators.
 */
package com.priratra.mozhao.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;
import com.priratra.mozhao.R;
import com.priratra.mozhao.adapter.VideoListAdapter;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.bean.HomeVideoBean;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.ToastUtils;
import com.priratra.mozhao.util.TrustedHttpClients;
import com.priratra.mozhao.util.Utils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeVideosFragment extends BaseFragment  {

    private static final String TAG = HomeVideosFragment.class.getSimpleName();

    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;
    private VideoListAdapter videoAdapter;

    /**
     * One Gson instance is reused for every reply.
     */
    private Gson videoGson = new Gson();

    private Handler handler = new Handler();

    /**
     * Starts at 1 and is changed only by onRefresh and after a reply that carries items.
     */
    private int page = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_videos_layout;
    }

    @Override
    protected void initData(Bundle arguments) {
        refreshLayout = findView(R.id.refresh);
        recyclerView = findView(R.id.listview);

        videoAdapter = new VideoListAdapter(getActivity());
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(videoAdapter);

        // The first callback loads the page after the last one shown. The second resets to page 1,
        // so its response clears the list before adding items.
        refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // page advances only when this page's items arrive, so after a failure or an empty
                // list the next call asks for the same page again.
                loadVideos(page + 1);
            }

            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                page = 1;
                loadVideos(page);
            }
        });
        // The first load starts as soon as the views are set up, without showing the pull
        // indicator.
        loadVideos(page);
    }

    /**
     * pageNum is concatenated straight onto HOME_VIDEO_LIST, so page 3 gives HOME_VIDEO_LIST +
     * "3".
     */
    private void loadVideos(int pageNum) {
        Utils.NetType netType = Utils.getNetType();
        if (netType == Utils.NetType.NO_NET || netType == Utils.NetType.UNKNOWN) {
            // With no network only a toast is shown. No request is made, and the indicators are
            // not finished on this branch.
            ToastUtils.postToast(getResources().getString(R.string.hint_no_net));
        } else {
            OkHttpClient okHttpClient = TrustedHttpClients.getClient(getActivity());
            String url = ApiUrls.buildUrl(ApiUrls.HOME_VIDEO_LIST + pageNum);
            LogUtil2.debug(TAG, url);
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtil2.debug(TAG, "fail:" + e.getMessage());
                    // The views are touched on the main thread, as for a reply.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.finishRefresh();
                            refreshLayout.finishLoadMore();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Read on the worker thread before posting, since reading the body is blocking
                    // I/O.
                    String result = response.body().string();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(result)) {
                                LogUtil2.debug(TAG, "resp:" + result);
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    // Items are added only when code is 200, data is present and
                                    // list is non-empty. In every other case the indicators are
                                    // just finished and page stays as it was.
                                    if (jsonObject.has("code") && jsonObject.getInt("code") == 200) {
                                        if (jsonObject.has("data")) {
                                            JSONObject data = jsonObject.getJSONObject("data");
                                            if (data.has("list") && data.getJSONArray("list").length() > 0) {
                                                // The TypeToken carries the generic element type so
                                                // Gson builds HomeVideoBean objects rather than
                                                // plain maps.
                                                ArrayList<HomeVideoBean> videos = videoGson.fromJson(data.getString("list"),
                                                        new TypeToken<ArrayList<HomeVideoBean>>() {
                                                        }.getType());
                                                // The clear happens only after a good page-1 reply,
                                                // so a refresh that fails or returns nothing leaves
                                                // the old list in place.
                                                if (pageNum == 1) {
                                                    videoAdapter.clear();
                                                }
                                                if (videos.size() > 0) {
                                                    videoAdapter.addVideos(videos);
                                                }
                                                // Example: page is 2, load-more asks for 3, and a
                                                // non-empty reply sets page to 3.
                                                page = pageNum;
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } finally {
                                    // Runs whether parsing succeeded or threw.
                                    refreshLayout.finishRefresh();
                                    refreshLayout.finishLoadMore();
                                }
                            } else {
                                // An empty body also ends both indicators, so the spinner does not
                                // stay up.
                                refreshLayout.finishRefresh();
                                refreshLayout.finishLoadMore();
                            }
                        }
                    });
                }
            });
        }
    }
}
