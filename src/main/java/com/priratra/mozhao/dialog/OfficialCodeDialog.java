/*
 * Shows a QR code for a fixed URL in a centered dialog and lets the user save it. initView builds
 * the QR bitmap with QrCodeUtil from the URL, a size of 180 dp converted to pixels, the app logo
 * bitmap and the value 0.3, and then displays it. The save button snapshots the whole code layout
 * through its drawing cache, passes the bitmap to FileUtils.saveBitmap and dismisses. Unlike the
 * other centered dialogs, touching outside closes this one.
 */
package com.priratra.mozhao.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratra.mozhao.R;
import com.priratra.mozhao.util.AndroidUtil;
import com.priratra.mozhao.util.FileUtils;
import com.priratra.mozhao.util.QrCodeUtil;
import com.priratra.mozhao.util.Utils;

public class OfficialCodeDialog extends BaseBottomDialog implements View.OnClickListener {
    private static final String TAG = OfficialCodeDialog.class.getSimpleName();
    private LinearLayout codeLayout;
    private ImageView codeImage;
    private TextView saveView;

    @Override
    protected void setWindowStyle(Dialog dialog) {
        Window window = dialog.getWindow();
        // True here, unlike the other centered dialogs, so a tap outside closes it.
        dialog.setCanceledOnTouchOutside(true);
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
        return R.layout.dialog_official_code_layout;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        codeLayout = (LinearLayout) findView(R.id.code_layout);
        codeImage = (ImageView) findView(R.id.code);
        saveView = (TextView) findView(R.id.save);

        String code = "http://weixin.qq.com/r/example";

        // The bitmap is built on every initView call, that is, on each fresh creation of the
        // dialog.
        Bitmap qrCode = QrCodeUtil.createQrCodeWithCenterImage(code, AndroidUtil.dipToPx(getActivity(), 180.0f), BitmapFactory.decodeResource(getResources(), R.drawable.icon_logo), 0.3f);
        codeImage.setImageBitmap(qrCode);
        saveView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save:
                // The snapshot covers everything drawn in code_layout, not only the QR image. It
                // must be saved before the cache is turned off below.
                codeLayout.setDrawingCacheEnabled(true);
                Bitmap bitmap = codeLayout.getDrawingCache();
                FileUtils.saveBitmap(getActivity(), bitmap);
                // The cache bitmap belongs to the view; turning the cache off releases it.
                codeLayout.setDrawingCacheEnabled(false);
                dismiss();
                break;
        }
    }
}
