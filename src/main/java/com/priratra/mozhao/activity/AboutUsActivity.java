/*
 * Shows the about screen with the app's version name from App. The back view is the only view with
 * a click listener, and clicking it closes the screen.
 */
package com.priratra.mozhao.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.priratra.mozhao.R;
import com.priratra.mozhao.application.App;

/**
 * 关于我们：应用名与版本号
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = AboutUsActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us_layout);
        findViewById(R.id.back).setOnClickListener(this);
        ((TextView) findViewById(R.id.version)).setText("版本 " + App.getInstance().getVersionName());
    }

    @Override
    public void onClick(View v) {
        // Any click finishes the activity, since only the back view has this listener.
        finish();
    }
}
