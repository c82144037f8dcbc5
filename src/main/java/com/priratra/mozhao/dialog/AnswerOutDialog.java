/*
 * Shows a centered confirmation dialog on top of BaseBottomDialog. The base class inflates the
 * layout and calls initView, which wires the cancel and confirm text views to onClick. Cancel only
 * dismisses the dialog. Confirm dismisses it and then finishes the host activity. setWindowStyle
 * replaces the base bottom placement with a centered, dimmed window.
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

public class AnswerOutDialog extends BaseBottomDialog implements View.OnClickListener{
    private static final String TAG = AnswerOutDialog.class.getSimpleName();
    private TextView cancelView;
    private TextView confirmView;

    public static AnswerOutDialog newInstance(Bundle bundle) {
        AnswerOutDialog dialog = new AnswerOutDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    protected void setWindowStyle(Dialog dialog) {
        Window window = dialog.getWindow();
        // This overrides the setCanceledOnTouchOutside(true) from the base onCreateDialog, because
        // onStart applies this style later. Back can still cancel, since the base sets cancelable
        // to true.
        dialog.setCanceledOnTouchOutside(false);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // Width is the first value of Utils.getScreenSize(), rounded to whole pixels. Height
        // follows the content.
        params.width = Math.round(Utils.getScreenSize().first);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.5f;
        window.setAttributes(params);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_answer_out_layout;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        cancelView = (TextView) findView(R.id.cancel);
        confirmView = (TextView) findView(R.id.confirm);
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
                dismiss();
                // The dialog is dismissed first, and then the host activity is closed, so confirm
                // ends both the dialog and the screen behind it.
                getActivity().finish();
                break;
        }
    }
}
