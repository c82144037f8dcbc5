/*
 * Shows a minimal centered loading dialog. Its layout is dialog_loading and initView does nothing.
 * setWindowStyle centers it with a light 0.2 dim and turns off outside-touch cancel. It leaves
 * width and height as the window already has them, instead of the base class's full-width bottom
 * placement.
 */
package com.priratra.mozhao.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.priratra.mozhao.R;

public class LoadingDialog extends BaseBottomDialog {
    private static final String TAG = LoadingDialog.class.getSimpleName();


    public static LoadingDialog newInstance(Bundle bundle) {
        LoadingDialog dialog = new LoadingDialog();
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
        // Lighter than the 0.5 dim used by the other centered dialogs.
        params.dimAmount = 0.2f;
        window.setAttributes(params);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_loading;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

    }

}
