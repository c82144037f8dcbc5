/*
 * Shows the end-of-round result for a successful timed challenge, with the same close and share
 * flow as the failed-challenge dialog. initView fills the two text views from the arguments Bundle
 * and wires the clicks to onClick. onClick reports through the DialogListener from setListener, or
 * opens login for users whose getFrom() is 0. The window is a dimmed full-height sheet at the
 * bottom that back and outside touches cannot cancel.
 */
package com.priratra.mozhao.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratra.mozhao.R;
import com.priratra.mozhao.activity.LoginActivity;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.util.AndroidUtil;

/**
 * 时限挑战成功 答题结束
 */

public class TimeLimitSuccessDialog extends BaseBottomDialog implements View.OnClickListener {

    private static final String TAG = "TimeLimitSuccessDialog";
    private TextView scoreView;
    private TextView numView;
    private ImageView closeView;

    private DialogListener listener;
    private RelativeLayout shareLayout;

    /**
     * Read in initView and handed back, unchanged, with result code 3 when the user shares.
     */
    private Bundle arguments;

    public static TimeLimitSuccessDialog newInstance() {
        return new TimeLimitSuccessDialog();
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        closeView = (ImageView) findView(R.id.close);
        scoreView = (TextView) findView(R.id.score);
        numView = (TextView) findView(R.id.num);
        // The caller must attach arguments before the dialog is shown, since newInstance sets none
        // and the reads below do not check for null.
        arguments = getArguments();
        scoreView.setText(String.valueOf(arguments.getInt("see", 0)));
        // Unlike the failed dialog, the count comes from the "num" key here; the value from "see"
        // goes to scoreView, and missing keys show 0.
        numView.setText("本次挑战共答对"+  arguments.getInt("num", 0)+"题获得");
        shareLayout = (RelativeLayout) findView(R.id.share_layout);
        closeView.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
    }

    @Override
    protected void setWindowStyle(Dialog dialog) {
        Window window = dialog.getWindow();
        dialog.setCanceledOnTouchOutside(false);
        // Back and outside touches cannot close the dialog, so leaving it always goes through the
        // close or share handlers.
        dialog.setCancelable(false);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // 设置对话框的宽度
        params.width = Math.round(AndroidUtil.getScreenSize().first);
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        // 设置背景遮光
        params.dimAmount = 0.8f;
        window.setAttributes(params);
        // Called after setAttributes, this overrides the CENTER gravity in params, so the sheet is
        // anchored at the bottom.
        window.setGravity(Gravity.BOTTOM);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        Intent intent = new Intent();
        switch (id) {
            case R.id.close:
                if (listener != null) {
                    // Only notifies the listener; the dialog stays on screen unless the listener
                    // dismisses it.
                    listener.onClose();
                }
                break;
            case R.id.share_layout:
                // Users whose getFrom() is 0 go to LoginActivity instead of sharing; all others
                // report result code 3 with the original arguments.
                if(UserManager.getInstance().getUser().getFrom() == 0){
                    intent.setClass(getActivity(), LoginActivity.class);
                    startActivity(intent);
                } else {
                    if (listener != null) {
                        listener.onResult(3, arguments);
                    }
                }
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_timelimit_success_layout;
    }
}
