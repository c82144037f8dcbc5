/*
 * Shows the user's avatar, nickname, coin count and balance on a profile tab, and sends taps on
 * three rows to other screens. On every resume it first paints the cached UserInfo from
 * UserManager. If logged in, it then posts user_id and token to the user-info endpoint. A 200
 * reply updates coin and money on that same cached object, stores it in preferences as JSON, and
 * repaints. The OkHttp callback passes its work to a Handler, so the views are touched on that
 * Handler's thread, not on OkHttp's worker.
 */
package com.priratra.mozhao.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.priratra.mozhao.R;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.activity.LoginActivity;
import com.priratra.mozhao.activity.MainActivity;
import com.priratra.mozhao.activity.RecordActivity;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.dialog.OfficialCodeDialog;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.PreferenceUtil;
import com.priratra.mozhao.util.ToastUtils;
import com.priratra.mozhao.util.TrustedHttpClients;
import com.priratra.mozhao.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeMineFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = HomeMineFragment.class.getSimpleName();

    private CircleImageView avatarView;
    private RelativeLayout walletLayout;
    private RelativeLayout container;
    private RelativeLayout  recordLayout, gameLayout;
    private TextView coinView, balanceView, nicknameView;

    /**
     * Bound to the Looper of the thread that constructs the fragment, and used to move reply
     * handling off OkHttp's background thread.
     */
    private Handler handler = new Handler();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine_layout;
    }

    @Override
    protected void initData(Bundle arguments) {
        // Only finds views and sets click listeners; no request is sent here, because data is
        // loaded in onResume.
        container = findView(R.id.container);
        avatarView = findView(R.id.avatar);
        nicknameView = findView(R.id.nickname);
        walletLayout = findView(R.id.wallet_layout);
        balanceView = findView(R.id.balance);
        coinView = findView(R.id.see);
        recordLayout = findView(R.id.record_layout);
        gameLayout = findView(R.id.game_layout);

        walletLayout.setOnClickListener(this);
        recordLayout.setOnClickListener(this);
        gameLayout.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil2.debug(TAG, "onResume");
        // The cached info is painted before the request so the screen fills at once. It is painted
        // even when logged out, so getUserInfo has to return a non-null object then, since
        // showUserInfo reads info.getAvatar() first.
        showUserInfo(UserManager.getInstance().getUserInfo());
        if (UserManager.getInstance().isLogin()){
            // 请求用户信息
            UserInfo info = UserManager.getInstance().getUserInfo();
            // The 1 passed as from only tags this call site in the debug log.
            requestUserInfo(1, info.getUser_id(), info.getToken());
        }
    }

    /**
     * Each field has its own fallback: the default avatar drawable for an empty URL, an empty
     * nickname, and "0" coins.
     */
    private void showUserInfo(UserInfo info) {
        if (!TextUtils.isEmpty(info.getAvatar())) {
            // Glide.with(this) ties the image load to this fragment's lifecycle.
            Glide.with(this)
                    .load(info.getAvatar())
                    .into(avatarView);
        } else {
            avatarView.setImageResource(R.drawable.icon_default_avatar);
        }
        if (!TextUtils.isEmpty(info.getNickname())) {
            nicknameView.setText(info.getNickname());
        } else {
            nicknameView.setText("");
        }
        if (!TextUtils.isEmpty(info.getCoin())) {
            coinView.setText(info.getCoin());
        } else {
            coinView.setText("0");
        }

        // Money has no fallback and is printed through String.valueOf(float), so it always carries
        // a decimal: 12.5 shows as 12.5元 and 0 shows as 0.0元.
        balanceView.setText(String.valueOf(info.getMoney()) + "元");
    }

    /**
     * from only appears in the debug log. No request is sent when the network type is NO_NET or
     * UNKNOWN; only a toast is shown.
     */
    private void requestUserInfo(int from, long userId, String token) {
        Utils.NetType netType = Utils.getNetType();
        if (netType == Utils.NetType.NO_NET || netType == Utils.NetType.UNKNOWN) {
            ToastUtils.postToast(getResources().getString(R.string.hint_no_net));
        } else {
            LogUtil2.debug(TAG, "form:" + from + "---user_id:" + userId);
            OkHttpClient okHttpClient = TrustedHttpClients.getClient(getActivity());
            FormBody formBody = new FormBody.Builder()
                    .add("user_id", String.valueOf(userId))
                    .add("token", token)
                    .build();
            LogUtil2.debug(TAG, ApiUrls.buildUrl(ApiUrls.USER_INFO));
            Request request = new Request.Builder()
                    .url(ApiUrls.buildUrl(ApiUrls.USER_INFO))
                    .post(formBody)
                    .build();
            // enqueue returns at once; onFailure or onResponse later runs on an OkHttp worker
            // thread.
            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure only logs. The cached values stay on screen and no toast
                    // is shown.
                    LogUtil2.debug(TAG, "resp:null");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read here on the worker thread because reading it is blocking
                    // I/O, and only the resulting string is posted.
                    String result = response.body().string();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil2.debug(TAG, "resp:" + result);
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    // Only code 200 counts as success; any other code, or none,
                                    // gives the failure toast. A 200 whose data is absent or empty
                                    // changes nothing and shows no toast.
                                    if (jsonObject.has("code") && jsonObject.getInt("code") == 200) {
                                        if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
                                            JSONObject data = jsonObject.getJSONObject("data");
                                            // The cached object is edited in place, so later
                                            // getUserInfo calls see the new values. Only coin and
                                            // money are taken from the reply.
                                            UserInfo userInfo = UserManager.getInstance().getUserInfo();
                                            // coin arrives as a number but is stored as text: 350
                                            // becomes "350", and a missing coin becomes "0".
                                            userInfo.setCoin(String.valueOf(data.optLong("coin", 0)));
                                            userInfo.setMoney((float)data.optDouble("money", 0));
                                            // The whole object is written under the key userInfo,
                                            // so the stored copy matches the one in memory.
                                            PreferenceUtil.putString("userInfo", gson.toJson(userInfo));

                                            showUserInfo(userInfo);
                                        }
                                    } else {
                                        ToastUtils.postToast("获取用户信息失败！");
                                    }
                                } catch (JSONException e) {
                                    // A malformed reply is only printed; no toast is shown and the
                                    // screen keeps the cached values.
                                    e.printStackTrace();
                                }
                            } else {
                                ToastUtils.postToast("获取用户信息失败！");
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Only the wallet row checks login: logged out opens LoginActivity, logged in shows
        // OfficialCodeDialog. The record and game rows open their activities without a check.
        switch (v.getId()) {
            case R.id.wallet_layout:
                if (!UserManager.getInstance().isLogin()) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    break;
                } else {
                    new OfficialCodeDialog().showIn(getActivity());
                    break;
                }
            case R.id.record_layout:
                startActivity(new Intent(getActivity(), RecordActivity.class));
                break;
            case R.id.game_layout:
                startActivity(new Intent(getActivity(), MainActivity.class));
                break;
        }
    }
}
