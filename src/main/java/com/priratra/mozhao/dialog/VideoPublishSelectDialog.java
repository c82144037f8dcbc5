/*
 * Shows a bottom sheet with camera, album and cancel options for publishing a video. newInstance
 * stores the given Bundle as the fragment arguments; initView then wires the three views to
 * onClick. Only the cancel option dismisses the dialog. The window is full width with a light dim.
 * Outside touches do not close it, but the back key can, since cancelable is left at its default.
 */
package com.priratra.mozhao.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.priratra.mozhao.R;
import com.priratra.mozhao.util.AndroidUtil;

/**
 * 视频发布方式选择
 */

public class VideoPublishSelectDialog extends BaseBottomDialog implements View.OnClickListener {

    private static final String TAG = "VideoPublishSelectDialog";

    private TextView cameraView;
    private TextView albumView;
    private TextView cancelView;

    public static VideoPublishSelectDialog newInstance(Bundle bundle) {
        VideoPublishSelectDialog videoPublishSelectDialog = new VideoPublishSelectDialog();
        videoPublishSelectDialog.setArguments(bundle);
        return videoPublishSelectDialog;
    }

    @Override
    protected void setWindowStyle(Dialog dialog) {
        Window window = dialog.getWindow();
        // Only outside-touch dismissal is turned off here; unlike the other dialogs, setCancelable
        // is not called, so back still closes this sheet.
        dialog.setCanceledOnTouchOutside(false);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // 设置对话框的宽度
        params.width = Math.round(AndroidUtil.getScreenSize().first);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // 设置背景遮光
        params.dimAmount = 0.1f;
        window.setAttributes(params);
        // Replaces the CENTER gravity put in params, so the sheet appears at the bottom edge.
        window.setGravity(Gravity.BOTTOM);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_video_publish_layout;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        cameraView = (TextView) findView(R.id.camera);
        albumView = (TextView) findView(R.id.album);
        cancelView = (TextView) findView(R.id.cancel);

        cameraView.setOnClickListener(this);
        albumView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.camera:
                break;
            case R.id.album:
                break;
            // Cancel is the last case, so the missing break makes no difference; it is the only
            // option that closes the dialog.
            case R.id.cancel:
                this.dismiss();
        }
    }
}
