/*
 * Fetches the current user's theme game list from the server and shows it in a vertical
 * RecyclerView through ThemeGameAdapter. onCreate sets up the status bar spacer, the back button
 * and the list, then starts the single request. The response is read on the OkHttp worker thread
 * and parsed on the UI thread, where the loading indicator is also hidden.
 */
package com.priratra.mozhao.activity;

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

import com.google.gson.reflect.TypeToken;
import com.priratra.mozhao.R;
import com.priratra.mozhao.adapter.ThemeGameAdapter;
import com.priratra.mozhao.bean.ThemeGameBean;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.ScreenUtils;
import com.priratra.mozhao.util.ToastUtils;
import com.priratra.mozhao.util.TrustedHttpClients;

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

public class ThemeGameListActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = ThemeGameListActivity.class.getSimpleName();

    private ImageView backButton;
    private RecyclerView themesList;
    private ThemeGameAdapter adapter;

    /**
     * Only looked up and shown on API 19 and above, so it stays null on older devices.
     */
    private View virtualBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_game_list_layout);

        // The spacer is given the status bar height so content starts below it; the LinearLayout
        // params assume its parent is a LinearLayout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            virtualBar = findViewById(R.id.virtual_bar);
            virtualBar.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ScreenUtils.getStatusBarHeight(this));
            virtualBar.setLayoutParams(layoutParams);
        }
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this);
        themesList = findViewById(R.id.themes);
        themesList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ThemeGameAdapter(this);
        themesList.setAdapter(adapter);
        loadThemes();
    }

    /**
     * Parameters are appended with "&", so the THEME_GAME_LIST base URL is expected to already
     * contain a query string. The loading indicator is hidden on network failure, on an empty
     * body, and through finally on every parsed path.
     */
    private void loadThemes() {
        showLoading();
        OkHttpClient client = TrustedHttpClients.getClient(this);
        String url = ApiUrls.getUrl(ApiUrls.THEME_GAME_LIST) + "&user_id="+UserManager.getInstance().getUserInfo().getUser_id();
        LogUtil2.debug(TAG, url);
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideLoading();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // string() reads the full body, so it runs here off the UI thread; views are
                // touched only inside runOnUiThread.
                final String body = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil2.debug(TAG, "resp:" + body);
                        if(!TextUtils.isEmpty(body)) {
                            try {
                                JSONObject object = new JSONObject(body);
                                if (object.has("code") && object.getInt("code") == 200) {
                                    // A "data" value that is not a JSON object makes getJSONObject
                                    // throw; the exception is logged and finally still hides the
                                    // loading indicator.
                                    if (object.has("data") && !TextUtils.isEmpty(object.getString("data"))) {
                                        JSONObject dataObject = object.getJSONObject("data");
                                        if (dataObject.has("list")) {
                                            JSONArray array = dataObject.getJSONArray("list");
                                            // The TypeToken keeps the element type, so Gson builds
                                            // ThemeGameBean objects rather than maps.
                                            ArrayList<ThemeGameBean> games = gson.fromJson(array.toString(),
                                                    new TypeToken<ArrayList<ThemeGameBean>>() {
                                                    }.getType());
                                            // An empty or null list is skipped, so the adapter
                                            // receives nothing and the screen keeps its current
                                            // rows.
                                            if (games != null && games.size() > 0)
                                                adapter.addGames(games);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {
                                hideLoading();
                            }
                        } else {
                            // Only an empty body shows the error toast; a non-200 code or missing
                            // list hides the indicator quietly.
                            hideLoading();
                            ToastUtils.postToast("数据有误！");
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener, so it is the only case handled.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }
}
