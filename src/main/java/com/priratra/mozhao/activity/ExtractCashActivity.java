/*
 * Sets up a screen with a balance view, a money input and three tappable views, adding a
 * status-bar-high spacer on KitKat and later. All three tappable views share the activity as their
 * click listener and are told apart by view id in onClick.
 */
package com.priratra.mozhao.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratra.mozhao.R;
import com.priratra.mozhao.util.ScreenUtils;

public class ExtractCashActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = ExtractCashActivity.class.getSimpleName();

    private TextView balanceView;
    private TextView extractAllView;
    private EditText moneyInput;
    private TextView extractView;
    private TextView reviewView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_extract_cash_layout);

        // The spacer view is shown and given the status bar height as its own height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View view = findViewById(R.id.virtual_bar);
            view.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams linear = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.getStatusBarHeight(this)
            );
            view.setLayoutParams(linear);
        }

        balanceView = (TextView)findViewById(R.id.balance);
        extractAllView = (TextView)findViewById(R.id.extract_all);
        moneyInput = (EditText)findViewById(R.id.money);
        extractView = (TextView)findViewById(R.id.extract);
        reviewView = (TextView)findViewById(R.id.review);

        extractAllView.setOnClickListener(this);
        extractView.setOnClickListener(this);
        reviewView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // The clicked view's id picks the action.
        int id = v.getId();

        if (id == R.id.extract_all){
        }
    }
}
