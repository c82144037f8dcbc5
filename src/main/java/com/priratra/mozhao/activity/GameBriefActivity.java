/*
 * Shows the game rules screen. On creation it sets the layout, sizes the bottom strip on KitKat
 * and later, and starts one asynchronous request for the current user's rules. The OkHttp callback
 * reads the body on a background thread, then switches to the UI thread. There it checks the JSON
 * envelope, converts the "rule" array with Gson into the rules field, and builds a title and a
 * content TextView for each rule inside the container. The loading indicator shown before the
 * request is hidden on failure, on an empty body, and after parsing, whether parsing succeeded or
 * not.
 */
package com.priratra.mozhao.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.priratra.mozhao.R;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.bean.GameRule;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.util.AndroidUtil;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.ScreenUtils;
import com.priratra.mozhao.util.TrustedHttpClients;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏说明界面
 */
public class GameBriefActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = GameBriefActivity.class.getSimpleName();


    private ImageView backButton;
    /**
     * Stays null until a successful response has been parsed, which is why showRules checks it
     * before building views.
     */
    private ArrayList<GameRule> rules;
    private LinearLayout container;
    //底部虚拟按键区域
    private View virtualBar;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_brief_layout);
        // The strip is only shown and given the navigation bar height on KitKat and later, so the
        // rules are not drawn under the system keys; older versions keep the layout defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            virtualBar = findViewById(R.id.virtual_bar);
            virtualBar.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.getNavigationBarHeight(this));
            virtualBar.setLayoutParams(params);
        }

        backButton = (ImageView) findViewById(R.id.back);
        container = (LinearLayout) findViewById(R.id.container);
        backButton.setOnClickListener(this);

        //进来的时候从服务器获取数据
        loadRules();
    }


    private void loadRules() {
        showLoading();
        OkHttpClient client = TrustedHttpClients.getClient(this);
        // The user id comes from UserManager's stored user info, so a logged-in user must be
        // present when this screen opens.
        String url = ApiUrls.buildUrl(ApiUrls.GAME_RULE) + "&user_id=" + UserManager.getInstance().getUserInfo().getUser_id();
        LogUtil2.debug(TAG, url);
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideLoading();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the OkHttp worker thread, and only the finished string
                // is handed to the UI thread, because views may only be touched there.
                final String body = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(body)) {
                            LogUtil2.debug(TAG, "resp:" + body);
                            try {
                                JSONObject root = new JSONObject(body);
                                // Only a code of 200 leads to rules being shown; any other code
                                // falls through, and the finally block still hides the loading
                                // indicator.
                                if (root.has("code") && root.optInt("code") == 200) {
                                    // "data" is first read as a string so that an empty value is
                                    // skipped before it is treated as an object.
                                    if (root.has("data") && !TextUtils.isEmpty(root.getString("data"))) {
                                        JSONObject jsonObject = root.getJSONObject("data");
                                        if (jsonObject != null && jsonObject.has("rule")) {
                                            Log.d(TAG, jsonObject.getString("rule"));
                                            // "rule" is a JSON array string parsed into GameRule
                                            // items. Anything else is caught below.
                                            rules = gson.fromJson(jsonObject.getString("rule"), new TypeToken<ArrayList<GameRule>>() {
                                            }.getType());
                                            // New views are appended to the container, so each
                                            // successful response adds one title and one content
                                            // block per rule.
                                            showRules();
                                        }

                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                            } finally {
                                // Runs after both the success path and either parse exception, so
                                // the loading indicator never stays up after a body has arrived.
                                hideLoading();
                            }
                        } else {
                            hideLoading();
                        }
                    }
                });
            }
        });
    }

    /**
     * 游戏规则
     */
    private void showRules() {
        if (rules != null) {
            for (int index = 0; index < rules.size(); index++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // One params object is shared by the title and the content view of the same rule,
                // so both get a 10dp top margin.
                params.topMargin = AndroidUtil.dipToPx(this, 10.0f);


                GameRule rule = rules.get(index);
                TextView title = new TextView(this);
                title.setText(rule.getTitle());
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                title.setTextColor(Color.rgb(0xff, 0xd9, 0x25));
                container.addView(title, params);

                // Each content line is followed by a newline, so ["a", "b"] becomes "a\nb\n" and
                // the block ends with a line break.
                StringBuilder sb = new StringBuilder("");
                ArrayList<String> contents = rule.getContent();
                for (int i = 0; i < contents.size(); i++) {
                    sb.append(contents.get(i));
                    sb.append("\n");
                }
                TextView content = new TextView(this);
                content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                content.setText(sb);
                content.setTextColor(Color.WHITE);

                container.addView(content, params);

            }
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent = new Intent();
        // Only the back button is registered with this listener, so its id is the only case
        // handled.
        switch (id) {
            case R.id.back:
                finish();
                break;


        }
    }

}
