/*
 * Opens the page given in the starting intent inside a WebViewController and logs the address. The
 * back view closes the screen.
 */
package com.priratra.mozhao.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.priratra.mozhao.R;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.widgets.WebViewController;

/**
 * 网页界面：显示intent中"url"的页面
 */
public class BaseWebActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = BaseWebActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_web_layout);
        findViewById(R.id.back).setOnClickListener(this);
        // getStringExtra gives null when no "url" extra was set, and the value is passed to the
        // web view as it is.
        String url = getIntent().getStringExtra("url");
        LogUtil2.debug(TAG, "url:" + url);
        ((WebViewController) findViewById(R.id.web_view)).loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        // The back view is the only view with this listener.
        finish();
    }
}
