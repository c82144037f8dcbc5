/*
 * Splash screen whose onCreate opens HomeActivity at once and closes itself. login and
 * fetchUserInfo form a two-step sign-in chain that writes into the shared UserInfo from
 * UserManager. login posts an empty form to LOGIN and stores the returned token, user_id and
 * usersig. It then calls fetchUserInfo, which posts user_id and token to USER_INFO and copies the
 * profile fields on the UI thread. Finally the whole UserInfo is saved as JSON under "userInfo" in
 * preferences and the home screen is opened.
 */
package com.priratra.mozhao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.priratra.mozhao.R;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.bean.Rank;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.PreferenceUtil;
import com.priratra.mozhao.util.ToastUtils;
import com.priratra.mozhao.util.TrustedHttpClients;
import com.priratra.mozhao.util.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_layout);

        startHomeActivity();
    }

    private void startHomeActivity() {
        Intent intent = new Intent();
        intent.setClass(this, HomeActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing back on the home screen
        // does not return here.
        finish();
    }

    private void login() {

        Utils.NetType netType = Utils.getNetType();
        // NO_NET and UNKNOWN both skip the request; the user sees a hint toast and goes straight
        // to the home screen.
        if (netType == Utils.NetType.NO_NET || netType == Utils.NetType.UNKNOWN) {
            ToastUtils.postToast(getResources().getString(R.string.hint_no_net));
            startHomeActivity();
        } else {
            OkHttpClient okHttpClient = TrustedHttpClients.getClient(this);
            FormBody formBody = new FormBody.Builder().build();
            Request.Builder requestBuilder = new Request.Builder();
            LogUtil2.debug(TAG, ApiUrls.getUrl(ApiUrls.LOGIN));
            requestBuilder.url(ApiUrls.getUrl(ApiUrls.LOGIN)).post(formBody);
            Request request = requestBuilder.build();
            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtil2.debug(TAG, "fail:"+e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // This callback runs on an OkHttp background thread, and the body can be read
                    // only once. Unlike fetchUserInfo, the token and id below are written to
                    // UserInfo from this thread.
                    String resp = response.body().string();
                    LogUtil2.debug(TAG, "resp:"+resp);
                    if (!TextUtils.isEmpty(resp)) {
                        try {
                            JSONObject jsonObject = new JSONObject(resp);
                            // Any code other than 200, or an empty "data" value, ends the chain
                            // with no toast and no navigation.
                            if (jsonObject.has("code") && jsonObject.getInt("code") == 200) {
                                if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    UserInfo userInfo = UserManager.getInstance().getUserInfo();
                                    userInfo.setToken(data.optString("token", ""));
                                    // Missing fields fall back to "" and 0, and fetchUserInfo is
                                    // still called with those values.
                                    userInfo.setUser_id(data.optInt("user_id", 0));
                                    if (data.has("usersig")) {
                                        userInfo.setUsersig(data.getString("usersig"));
                                    }

                                    fetchUserInfo(0, (int) userInfo.getUser_id(), userInfo.getToken());
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * from is recorded on UserInfo with setFrom, while userId and token are sent as form fields.
     */
    private void fetchUserInfo(final int from, int userId, final String token) {
        LogUtil2.debug(TAG, "form:"+from+"---user_id:"+userId);
        OkHttpClient okHttpClient = TrustedHttpClients.getClient(this);
        FormBody formBody = new FormBody.Builder().add("user_id", String.valueOf(userId)).add("token", token).build();
        Request.Builder requestBuilder = new Request.Builder();
        LogUtil2.debug(TAG, ApiUrls.getUrl(ApiUrls.USER_INFO));
        requestBuilder.url(ApiUrls.getUrl(ApiUrls.USER_INFO)).post(formBody);
        Request request = requestBuilder.build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil2.debug(TAG, "resp:null");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the background thread; parsing, toasts and startHomeActivity
                // then run on the UI thread, which starting an activity needs.
                final String responseBody = response.body().string();
                SplashActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil2.debug(TAG, "resp:"+responseBody);
                        if (!TextUtils.isEmpty(responseBody)) {
                            try {
                                JSONObject jsonObject = new JSONObject(responseBody);
                                if (jsonObject.has("code") && jsonObject.getInt("code") == 200) {
                                    if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
                                        JSONObject data = jsonObject.getJSONObject("data");
                                        UserInfo userInfo = UserManager.getInstance().getUserInfo();
                                        userInfo.setNickname(data.optString("nickname", ""));
                                        userInfo.setTag_id(data.optInt("tag_id", 0));
                                        userInfo.setType(data.optInt("type", 0));
                                        // Fields read only when has() finds them keep their
                                        // earlier value when absent, while optX fields are reset
                                        // to defaults. For example, a missing "token" keeps the
                                        // one from login, but a missing "coin" sets coin to "".
                                        if (data.has("usersig")) {
                                            userInfo.setUsersig(data.getString("usersig"));
                                        }
                                        userInfo.setCoin(data.optString("coin", ""));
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
                                            // "rank" is read back as a JSON string and turned into
                                            // a Rank with gson.
                                            userInfo.setRank(gson.fromJson(data.getString("rank"), Rank.class));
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
                                        userInfo.setFrom(from);

                                        // The whole UserInfo, including the from value set just
                                        // above, is stored as one JSON string before the home
                                        // screen opens.
                                        PreferenceUtil.putString("userInfo", gson.toJson(userInfo));
                                        startHomeActivity();

                                    }
                                } else {
                                    // Only a non-200 code gets this toast; code 200 with empty or
                                    // missing data does nothing.
                                    ToastUtils.postToast("获取用户信息失败！");
                                }
                            } catch (JSONException e) {
                                // Malformed JSON only prints a stack trace, so the user gets no
                                // toast and stays on this screen.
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
