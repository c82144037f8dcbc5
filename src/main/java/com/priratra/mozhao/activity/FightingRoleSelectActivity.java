/*
 * Lets the user create a fight or join one with an invite code. Both paths start
 * FriendFightingActivity and then finish this screen, so it is no longer on the back stack.
 * Joining reads the code from the PasswordInputEdt and passes it as the "code" extra; creating
 * starts the same screen with no extra. An empty code shows a toast and keeps this screen open. On
 * KitKat and later a spacer as tall as the status bar is shown at the top.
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

import com.priratra.mozhao.R;
import com.priratra.mozhao.util.ScreenUtils;
import com.priratra.mozhao.util.ToastUtils;
import com.priratra.mozhao.widgets.FilterImageView;
import com.priratra.mozhao.widgets.PasswordInputEdt;

public class FightingRoleSelectActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = FightingRoleSelectActivity.class.getSimpleName();

    private View virtualBar;
    private ImageView backView;
    private FilterImageView createFightingView;
    private FilterImageView joinView;
    private PasswordInputEdt codeInput;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fighting_role_select_layout);

        // The spacer view is shown and given the status bar height as its own height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            virtualBar = findViewById(R.id.virtual_bar);
            virtualBar.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams linear = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.getStatusBarHeight(this)
            );
            virtualBar.setLayoutParams(linear);
        }

        backView = (ImageView)findViewById(R.id.back);
        createFightingView = (FilterImageView)findViewById(R.id.create_fighting);
        joinView = (FilterImageView)findViewById(R.id.join);
        codeInput = (PasswordInputEdt)findViewById(R.id.code);

        backView.setOnClickListener(this);
        createFightingView.setOnClickListener(this);
        joinView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // One Intent is built here and filled by the create or join branch.
        Intent intent = new Intent();

        if (id == R.id.back){
            finish();
        }else if (id == R.id.create_fighting){
            // Create starts without a code extra, and finish() removes this screen so Back does
            // not return to it.
            intent.setClass(this, FriendFightingActivity.class);
            startActivity(intent);
            finish();
        }else if (id == R.id.join){

            // getPwd is read twice: once for this emptiness check and again for the extra. An
            // empty code only shows the invite-code toast.
            if (!TextUtils.isEmpty(codeInput.getPwd())){

                intent.setClass(this, FriendFightingActivity.class);
                intent.putExtra("code", codeInput.getPwd());
                startActivity(intent);
                finish();
            }else {
                ToastUtils.postToast("请输入邀请码！");
            }
        }
    }
}
