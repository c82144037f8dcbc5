/*
 * Shown when a timed round fails, with a close button and a relive button. Close notifies the
 * listener. Relive sends users whose from value is 0 to LoginActivity and otherwise reports a
 * result to the listener. The dialog dismisses itself on neither button, and its window cannot be
 * cancelled, so the listener or the host has to close it.
 */
package com.priratra.mozhao.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.priratra.mozhao.R;
import com.priratra.mozhao.activity.LoginActivity;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.util.AndroidUtil;

public class TimeLimitFailedDialog extends BaseBottomDialog implements View.OnClickListener {

    private static final String TAG = "TimeLimitFailedDialog";
    private ImageView closeView;
    private RelativeLayout reliveLayout;
    /**
     * Optional. onClose and onResult are its only methods used here, and both calls are skipped
     * when it is null.
     */
    private DialogListener listener;

    /**
     * No arguments are set, because initView needs none.
     */
    public static TimeLimitFailedDialog newInstance() {
        TimeLimitFailedDialog dialog = new TimeLimitFailedDialog();
        return dialog;
    }

    public void setDialogListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_timelimit_failed_layout;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        closeView = (ImageView) findView(R.id.close);
        reliveLayout = (RelativeLayout) findView(R.id.relive_layout);
        closeView.setOnClickListener(this);
        reliveLayout.setOnClickListener(this);
    }

    @Override
    protected void setWindowStyle(Dialog dialog) {
        Window window = dialog.getWindow();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = Math.round(AndroidUtil.getScreenSize().first);
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.dimAmount = 0.8F;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        Intent intent = new Intent();
        switch (id) {
            case R.id.close:
                if (listener != null) {
                    listener.onClose();
                }
                break;
            case R.id.relive_layout:
                // A user with from == 0 goes to login and the listener is not told. Any other user
                // causes onResult(1, null).
                if (UserManager.getInstance().getUserInfo().getFrom() == 0) {
                    intent.setClass(getActivity(), LoginActivity.class);
                    startActivity(intent);
                } else {
                    if (listener != null) {
                        listener.onResult(1, null);
                    }
                }
                break;
        }
    }
}
