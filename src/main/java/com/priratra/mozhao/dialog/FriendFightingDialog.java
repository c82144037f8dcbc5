/*
 * Shows a centered confirmation dialog whose title depends on the type argument given to
 * newInstance. TYPE_PK and TYPE_DISBAND each select a fixed prompt; any other value keeps the
 * layout's own title. Cancel dismisses the dialog. Confirm only calls the registered
 * OnConfirmListener and leaves the dialog open, so the listener's owner must dismiss it. The
 * window is centered, dimmed by 0.5 and not closed by outside touch.
 */
package com.priratra.mozhao.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.priratra.mozhao.R;
import com.priratra.mozhao.util.Utils;

public class FriendFightingDialog extends BaseBottomDialog implements View.OnClickListener{
    private static final String TAG = FriendFightingDialog.class.getSimpleName();
    public static final int TYPE_PK = 1;
    public static final int TYPE_DISBAND = 2;
    private TextView cancelView;
    private TextView confirmView;
    /**
     * Set through setListener. While it is null, confirm does nothing.
     */
    private OnConfirmListener listener;

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the type under the "type" argument key that initView reads back.
     */
    public static FriendFightingDialog newInstance(int type) {
        FriendFightingDialog dialog = new FriendFightingDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    protected void setWindowStyle(Dialog dialog) {
        Window window = dialog.getWindow();
        dialog.setCanceledOnTouchOutside(false);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = Math.round(Utils.getScreenSize().first);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.5f;
        window.setAttributes(params);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_friend_fighting_layout;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        TextView title = (TextView) findView(R.id.title);
        cancelView = (TextView) findView(R.id.cancel);
        confirmView = (TextView) findView(R.id.confirm);
        // Relies on the arguments from newInstance. A missing type reads as 0, which matches
        // neither constant, so the title stays as laid out.
        if (getArguments().getInt("type", 0) == TYPE_PK) {
            title.setText("确认退出PK？");
        } else if (getArguments().getInt("type", 0) == TYPE_DISBAND) {
            title.setText("确认解散房间？");
        }
        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.confirm:
                // The dialog stays open here, unlike cancel, and the listener decides what happens
                // next.
                if (listener != null)
                    listener.onConfirm();
                break;
        }
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
