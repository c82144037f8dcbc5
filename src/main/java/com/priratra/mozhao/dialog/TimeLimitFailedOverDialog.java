/*
 * Shows the end-of-round result for a failed timed challenge and lets the user close it or share
 * it. In initView the counts are read from the Bundle passed in through setArguments, and the two
 * click targets are wired to onClick. Closing and sharing are both passed out through the
 * DialogListener from setListener, except for users whose getFrom() is 0: for them, sharing opens
 * the login screen instead. The window is a dimmed full-height sheet with no back-key or
 * outside-touch dismissal.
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
 * 时限挑战失败 答题结束
 */

public class TimeLimitFailedOverDialog extends BaseBottomDialog implements View.OnClickListener {
    private static final String TAG = "TimeLimitFailedOverDialog";

    private ImageView closeView;
    private TextView numView;
    private TextView scoreView;
    private RelativeLayout shareLayout;

    private DialogListener listener;
    /**
     * Kept after initView so the share click can return the same Bundle, unchanged, to the
     * listener.
     */
    private Bundle arguments;

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public static TimeLimitFailedOverDialog newInstance(){
        return new TimeLimitFailedOverDialog();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        closeView = (ImageView) findView(R.id.close);
        numView = (TextView) findView(R.id.num);
        scoreView = (TextView) findView(R.id.score);
        // newInstance sets no arguments, so the caller must call setArguments before showing the
        // dialog; initView reads this Bundle without a null check.
        arguments = getArguments();

        // The answered-question count is read from the "score" key, and the value shown beside it
        // from "see"; both show 0 when the key is absent.
        numView.setText("本次挑战共答对"+ arguments.getInt("score", 0)+"题获得");
        scoreView.setText(String.valueOf(arguments.getInt("see", 0)));
        shareLayout = (RelativeLayout) findView(R.id.share_layout);
        closeView.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
    }

    @Override
    protected void setWindowStyle(Dialog dialog) {
        Window window = dialog.getWindow();
        // With both outside-touch and back-key cancel turned off, the close button is the only way
        // the user can leave.
        dialog.setCanceledOnTouchOutside(false);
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
        // This runs after setAttributes and replaces the CENTER gravity set above, so the sheet
        // sits at the bottom of the screen.
        window.setGravity(Gravity.BOTTOM);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        Intent intent = new Intent();
        switch (id) {
            case R.id.close:
                if(listener != null) {
                    // The dialog does not dismiss itself here; hiding it is left to the listener,
                    // and nothing happens when no listener is set.
                    listener.onClose();
                }
                break;
            case R.id.share_layout:
                // A user whose getFrom() is 0 is sent to LoginActivity and the listener is not
                // told; any other value reports result code 2.
                if(UserManager.getInstance().getUser().getFrom() == 0){
                    intent.setClass(getActivity(), LoginActivity.class);
                    startActivity(intent);
                } else {
                    if(listener != null) {
                        listener.onResult(2, arguments);
                    }
                }
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_timelimit_failed_over_layout;
    }
}
