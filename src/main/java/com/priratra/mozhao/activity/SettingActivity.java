/*
 * Runs the settings screen, which has a status-bar spacer, a cache-size label and rows that close
 * the screen, open the protocol or about page, clear the image disk cache, or change the account
 * binding. The account row depends on UserInfo.getFrom(). A value of 0 opens LoginActivity. Any
 * other value starts three POST requests chained through their OkHttp callbacks: unbind, then a
 * new token, then the user profile. Each step starts only after the previous response carries code
 * 200. The last step writes the profile into the shared UserInfo, stores it as JSON and closes the
 * screen.
 */
package com.priratra.mozhao.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratra.mozhao.R;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.bean.Rank;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.util.AndroidUtil;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.PreferenceUtil;
import com.priratra.mozhao.util.ScreenUtils;
import com.priratra.mozhao.util.ToastUtils;
import com.priratra.mozhao.util.TrustedHttpClients;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "SettingActivity";

    /**
     * Assigned only on KitKat and later, so on older versions it stays null.
     */
    private View virtualBarView;

    private ImageView backView;
    private RelativeLayout protocolLayout;
    private RelativeLayout aboutLayout;
    private RelativeLayout evaluateLayout;
    private RelativeLayout clearLayout;
    private RelativeLayout weixinLayout;
    private TextView cacheText;
    private TextView logoutText;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_layout);

        // From KitKat on, the spacer is shown and given the status bar's height, so the content
        // below it starts under the bar instead of behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            virtualBarView = findViewById(R.id.virtual_bar);
            virtualBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.getStatusBarHeight(this));
            virtualBarView.setLayoutParams(layoutParams);
        }

        backView = (ImageView) findViewById(R.id.back);
        protocolLayout = (RelativeLayout) findViewById(R.id.protocol_layout);
        aboutLayout = (RelativeLayout) findViewById(R.id.about_layout);
        evaluateLayout = (RelativeLayout) findViewById(R.id.evaluate_layout);
        clearLayout = (RelativeLayout) findViewById(R.id.clear_layout);
        weixinLayout = (RelativeLayout) findViewById(R.id.weixin_layout);
        cacheText = (TextView) findViewById(R.id.cache);
        logoutText = (TextView) findViewById(R.id.logout);


        backView.setOnClickListener(this);
        protocolLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        evaluateLayout.setOnClickListener(this);
        clearLayout.setOnClickListener(this);
        logoutText.setOnClickListener(this);


        if(UserManager.getInstance().getUserInfo().getFrom()==0)//非绑定用户显示绑定微信或QQ
            logoutText.setText("绑定微信或QQ");
        // The label is filled once here from the same folder that clearCache deletes. After that
        // only the clear row changes it.
        cacheText.setText(getCacheSize());

    }


    /**
     * Deletes the image_manager_disk_cache folder under the app cache directory, which is the
     * folder getCacheSize measures. The true flag is passed through to
     * AndroidUtil.deleteFolderFile, and its boolean is returned as is.
     */
    public boolean clearCache() {
        return AndroidUtil.deleteFolderFile(getApplication().getCacheDir()+ "/image_manager_disk_cache" , true);
    }


    //获取缓存大小
    public String getCacheSize(){
        String cacheSize = "";
        // Measures the folder in bytes with AndroidUtil.getFolderSize and formats the size with
        // getFormatSize. Any exception on the way returns the failure text instead of the empty
        // initial value.
        try {
            cacheSize = AndroidUtil.getFormatSize(AndroidUtil.getFolderSize(new File(getApplication().getCacheDir()+ "/image_manager_disk_cache")));
        } catch (Exception e) {
            e.printStackTrace();
            return "获取失败";
        }

        return cacheSize;

    }

    /**
     * Second step of the unbind chain, called from logout's callback. It posts an empty form to
     * the TOKEN endpoint and, on success, copies token and user_id into the shared UserInfo before
     * asking for the profile. A network failure is only logged, and a non-200 code is ignored, so
     * in both cases the chain stops without a message.
     */
    private void fetchToken() {
        OkHttpClient client = TrustedHttpClients.getClient(this);
        FormBody formBody = new FormBody.Builder().build();
        LogUtil2.debug(TAG, ApiUrls.buildUrl(ApiUrls.TOKEN));
        Request request = new Request.Builder().
                url(ApiUrls.buildUrl(ApiUrls.TOKEN)).
                post(formBody).
                build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil2.debug(TAG, "fail:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This runs on the OkHttp callback thread, so the UserInfo writes below happen off
                // the UI thread, unlike the ones in loadUserInfo.
                String resp = response.body().string();
                LogUtil2.debug(TAG, "resp:" + resp);
                if (!TextUtils.isEmpty(resp)) {
                    try {
                        JSONObject jsonObject = new JSONObject(resp);
                        // All four checks must pass. For example, {"code":200,"data":""} or a body
                        // with no data key stops here silently. A non-numeric code makes getInt
                        // throw, and the catch below only prints the trace.
                        if (jsonObject.has("code") && jsonObject.getInt("code") == 200 && jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            UserInfo userInfo = UserManager.getInstance().getUserInfo();
                            // Missing keys fall back to an empty token and user_id 0, and those
                            // defaults are still sent on to loadUserInfo.
                            userInfo.setToken(data.optString("token", ""));
                            userInfo.setUser_id(data.optInt("user_id", 0));
                            int userId = (int) userInfo.getUser_id();
                            String token = userInfo.getToken();

                            // from is passed as 0, so the saved profile counts as not bound. The
                            // next time this screen opens, the logout row shows the bind text and
                            // leads to LoginActivity.
                            loadUserInfo(0, userId, token);


                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The from argument ends up in setFrom, so the caller decides whether the account is marked as
     * bound. The body is read on the callback thread, and only the string is passed to the UI
     * thread. On the UI thread the code updates UserInfo, shows toasts and calls finish.
     */
    private void loadUserInfo(final int from, int user_id, final String token) {
        LogUtil2.debug(TAG, "form:" + from + "---user_id:" + user_id + "---token:***");

        OkHttpClient client = TrustedHttpClients.getClient(this);
        FormBody formBody = new FormBody.Builder()
                .add("user_id", String.valueOf(user_id))
                .add("token", token)
                .build();
        LogUtil2.debug(TAG, ApiUrls.buildUrl(ApiUrls.USER_INFO));
        Request request = new Request.Builder().
                url(ApiUrls.buildUrl(ApiUrls.USER_INFO)).
                post(formBody).
                build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil2.debug(TAG, "resp:null");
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
                                JSONObject jsonObject = new JSONObject(resp);
                                // A non-200 code shows the failure toast. A 200 without a usable
                                // data value does nothing at all: there is no toast, nothing is
                                // saved and the screen stays open.
                                if (jsonObject.has("code") && jsonObject.getInt("code") == 200) {
                                    if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
                                        JSONObject data = jsonObject.getJSONObject("data");
                                        UserInfo userInfo = UserManager.getInstance().getUserInfo();
                                        userInfo.setNickname(data.optString("nickname", ""));
                                        userInfo.setTag_id(data.optInt("tag_id", 0));
                                        userInfo.setType(data.optInt("type", 0));
                                        userInfo.setCoin(data.optString("coin", ""));
                                        // token, avatar, rank, session_key and the two revive
                                        // values are overwritten only when the response has them,
                                        // so the token set by fetchToken survives a profile that
                                        // omits it. The other fields are always set, falling back
                                        // to 0 or an empty string.
                                        if (data.has("token")) {
                                            userInfo.setToken(data.optString("token", ""));
                                        }
                                        if (data.has("avatar")) {
                                            userInfo.setAvatar(data.optString("avatar"));
                                        }
                                        userInfo.setActivity_bg(data.optString("activity_bg", ""));
                                        userInfo.setTag_id(data.optInt("tag_id", 0));
                                        userInfo.setReward(data.optInt("reward", 0));
                                        userInfo.setTime(data.optInt("time", 0));
                                        userInfo.setHealth_point(data.optInt("health_point", 0));
                                        userInfo.setRecover_time(data.optInt("recover_time", 0));  //恢复时间
                                        userInfo.setHealth_total_time(data.optInt("health_total_time", 0));

                                        if (data.has("rank")) {
                                            // rank is read with getString, which also returns a
                                            // nested object's JSON text, and gson turns that text
                                            // into a Rank.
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
                                        userInfo.setFrom(from);

                                        // The whole UserInfo, including the new token and from
                                        // value, is stored as JSON under the key userInfo. The
                                        // finish call after it is reached only on this fully
                                        // successful path.
                                        PreferenceUtil.putString("userInfo", gson.toJson(userInfo));

                                        finish();
                                    }

                                } else {//获取用户信息失败
                                    ToastUtils.postToast("获取用户信息失败！");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else{
                            ToastUtils.postToast("获取用户信息失败！");
                        }
                    }
                });
            }
        });
    }


    //解绑，重新获取token，获取用户信息
    private void logout(final int from, int user_id, final String token) {
        LogUtil2.debug(TAG, "form:" + from + "---user_id:" + user_id + "---token:***");

        // First step of the chain: posts the user_id and token passed in from onClick to the
        // UNBIND endpoint. A network failure is only logged, with no toast.
        OkHttpClient client = TrustedHttpClients.getClient(this);
        FormBody formBody = new FormBody.Builder()
                .add("user_id", String.valueOf(user_id))
                .add("token", token)
                .build();
        LogUtil2.debug(TAG, ApiUrls.buildUrl(ApiUrls.UNBIND));
        Request request = new Request.Builder().
                url(ApiUrls.buildUrl(ApiUrls.UNBIND)).
                post(formBody).
                build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil2.debug(TAG, "resp:null");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String resp = response.body().string();
                try {
                    // Only an unbind the server confirms goes on to the new token.
                    if (new JSONObject(resp).optInt("code") == 200) {
                        fetchToken();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached for any code other than 200, for a missing code (optInt gives 0) or for
                // a body that is not JSON. The toast is called from the callback thread.
                ToastUtils.postToast("解绑失败！");
            }
        });
    }


    @Override
    public void onClick(View v) {

        // One Intent is made up front, and only the rows that start an activity fill it in. The
        // back and clear rows leave it unused.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.protocol_layout:
                intent.setClass(this, BaseWebActivity.class);
                intent.putExtra("url", ApiUrls.PROTOCOL);
                startActivity(intent);
                break;
            case R.id.about_layout:
                intent.setClass(this, AboutUsActivity.class);
                startActivity(intent);
                break;
            case R.id.clear_layout:
                clearCache();
                // The label is set to a fixed 0M instead of measuring the folder again.
                cacheText.setText("0M");
                break;
            case R.id.logout:
                //getFrom()==0时为非绑定用户
                if(UserManager.getInstance().getUserInfo().getFrom()==0){
                    intent.setClass(this, LoginActivity.class);
                    // The login screen is started with the int extra setting set to 1.
                    intent.putExtra("setting", 1);
                    startActivity(intent);
                }else {//解绑用户，退出登录
                    // All three arguments are read from the shared UserInfo, so the unbind uses
                    // the token and id held there at the moment of the click.
                    logout(UserManager.getInstance().getUserInfo().getFrom(), (int) UserManager.getInstance().getUserInfo().getUser_id(), UserManager.getInstance().getUserInfo().getToken());
                }


                break;
        }

    }

}
