/*
 * Shows a bottom sheet of rewards for one video red packet: a header row of videos followed by a
 * paged list of users. onCreateView reads the VideoRedpacketInfo from the "info" argument, sets up
 * the list with an EndlessScrollListener, and starts loadRewardList. The header goes into
 * ItemRewardAdapter when that reply has a non-empty video list. Only then is page 1 of users
 * requested, and later pages come from the scroll listener through loadUserList. Both requests
 * parse their replies after posting them through a shared Handler, and the adapter receives
 * headers and users wrapped in the same result type.
 */
package com.priratra.mozhao.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priratra.mozhao.R;
import com.priratra.mozhao.adapter.ItemRewardAdapter;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.bean.HomeVideoBean;
import com.priratra.mozhao.bean.VideoRedpacketInfo;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.ToastUtils;
import com.priratra.mozhao.util.TrustedHttpClients;
import com.priratra.mozhao.util.Utils;
import com.priratra.mozhao.widgets.EndlessScrollListener;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardListDialog extends BaseFullBottomSheetFragment {

    private static final String TAG = RewardListDialog.class.getSimpleName();

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ItemRewardAdapter rewardAdapter;

    private VideoRedpacketInfo redpacketInfo;
    private Handler handler = new Handler();
    private EndlessScrollListener scrollListener;

    private int page = 1;

    /**
     * The bundle is expected to hold a VideoRedpacketInfo under "info", which onCreateView reads
     * with getSerializable.
     */
    public static RewardListDialog newInstance(Bundle bundle) {
        RewardListDialog dialog = new RewardListDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_reward_list_layout, container, false);
        recyclerView = view.findViewById(R.id.listview);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The page parameter here shadows the field of the same name. The request asks for the
        // page after the one the listener reports, for the red packet's bid.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                loadUserList(redpacketInfo.bid, page + 1);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        rewardAdapter = new ItemRewardAdapter(getActivity());
        recyclerView.setAdapter(rewardAdapter);
        // Assigned after the scroll listener is built. This works because the listener reads the
        // field only when a scroll triggers it, and the assignment comes before loadRewardList,
        // whose reply reads it.
        redpacketInfo = (VideoRedpacketInfo) getArguments().getSerializable("info");

        loadRewardList();
        return view;
    }

    /**
     * The URL carries no bid or page parameter. The reply only builds the header and, if it
     * succeeds, starts the user list.
     */
    private void loadRewardList() {
        Utils.NetType netType = Utils.getNetType();
        if (netType == Utils.NetType.NO_NET || netType == Utils.NetType.UNKNOWN) {
            ToastUtils.postToast(getResources().getString(R.string.hint_no_net));
        } else {
            OkHttpClient okHttpClient = TrustedHttpClients.getClient(getActivity());
            String url = ApiUrls.buildUrl(ApiUrls.REWARD_VIDEO_LIST);
            LogUtil2.debug(TAG, url);
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // On failure the sheet stays empty and no user list is requested, because
                    // loadUserList is only called from a good reply.
                    LogUtil2.debug(TAG, "fail:" + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(result)) {
                                LogUtil2.debug(TAG, "resp:" + result);
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    if (jsonObject.has("code") && jsonObject.getInt("code") == 200) {
                                        // Success needs code 200, a non-empty data field and a
                                        // non-empty list. Otherwise nothing is added and no users
                                        // are requested.
                                        if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
                                            JSONObject data = jsonObject.getJSONObject("data");
                                            if (data.has("list") && data.getJSONArray("list").length() > 0) {
                                                ArrayList<HomeVideoBean> videos = new Gson().fromJson(data.getString("list"),
                                                        new TypeToken<ArrayList<HomeVideoBean>>() {
                                                        }.getType());
                                                // The header is wrapped in a VideoRedpacketResult
                                                // with only header set, while user rows set only
                                                // user. The adapter tells the two kinds apart
                                                // through the same type.
                                                VideoRedpacketInfo.VideoRedpacketResult headerResult = new VideoRedpacketInfo.VideoRedpacketResult();
                                                VideoRedpacketInfo.RewardHeader header = new VideoRedpacketInfo.RewardHeader();
                                                // The header keeps both the red packet info from the
                                                // arguments and the videos just parsed.
                                                header.info = redpacketInfo;
                                                header.videos = videos;
                                                headerResult.header = header;
                                                rewardAdapter.addResult(headerResult);
                                                // Users are requested only after the header is
                                                // added, so page 1 of users lands below it.
                                                loadUserList(redpacketInfo.bid, 1);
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
    }

    /**
     * bid and page are appended to REWARD_USER_LIST. For example, bid 42 and page 2 give
     * REWARD_USER_LIST + "42&page=2", so the constant is expected to end just before the bid
     * value.
     */
    private void loadUserList(int bid, int page) {
        Utils.NetType netType = Utils.getNetType();
        if (netType == Utils.NetType.NO_NET || netType == Utils.NetType.UNKNOWN) {
            ToastUtils.postToast(getResources().getString(R.string.hint_no_net));
            // Reported to the scroll listener so a missing network is handled like a failed
            // request.
            scrollListener.loadFailed();
        } else {
            OkHttpClient okHttpClient = TrustedHttpClients.getClient(getActivity());
            String url = ApiUrls.buildUrl(ApiUrls.REWARD_USER_LIST + bid + "&page=" + page);
            LogUtil2.debug(TAG, url);
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtil2.debug(TAG, "fail:" + e.getMessage());
                    // The next scroll to the end asks for the same page again.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Called through the Handler so the listener's state changes on the
                            // Handler's thread, the same as for replies.
                            scrollListener.loadFailed();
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
                            // An empty body, a non-200 code, missing data or an empty list add
                            // nothing, and loadFailed is not called for them.
                            if (!TextUtils.isEmpty(result)) {
                                LogUtil2.debug(TAG, "resp:" + result);
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    if (jsonObject.has("code") && jsonObject.getInt("code") == 200) {
                                        if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
                                            JSONObject data = jsonObject.getJSONObject("data");
                                            if (data.has("list") && data.getJSONArray("list").length() > 0) {
                                                // The list is parsed into VideoRedpacketInfo.User
                                                // objects, with a TypeToken keeping the element
                                                // type.
                                                ArrayList<VideoRedpacketInfo.User> users = new Gson().fromJson(data.getString("list"),
                                                        new TypeToken<ArrayList<VideoRedpacketInfo.User>>() {
                                                        }.getType());
                                                ArrayList<VideoRedpacketInfo.VideoRedpacketResult> results = new ArrayList<>();
                                                // Each user becomes its own result with only user
                                                // set, so there is one adapter row per user.
                                                for (int i = 0; i < users.size(); i++) {
                                                    VideoRedpacketInfo.VideoRedpacketResult userResult = new VideoRedpacketInfo.VideoRedpacketResult();
                                                    userResult.user = users.get(i);
                                                    results.add(userResult);
                                                }
                                                // The whole page is appended in one call after the
                                                // rows already shown, starting below the header.
                                                rewardAdapter.addResults(results);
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
    }
}
