/*
 * Base DialogFragment for the app's dialogs. Subclasses supply a layout id and an initView hook,
 * and may override setWindowStyle, which onStart applies to the dialog window. onCreate reads the
 * optional dim flag from the arguments and prepares a Gson instance and an asset typeface.
 * onCreateView inflates the layout and calls initView only on a fresh creation. When the fragment
 * is recreated from saved state, the rebuild flag written in onSaveInstanceState makes it skip
 * initView and dismiss itself in onViewStateRestored, so a restored dialog is closed instead of
 * rebuilt. showIn and showSafely add the dialog under its class name as tag.
 */
package com.priratra.mozhao.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.priratra.mozhao.R;

/**
 * Dialog基类
 */
public abstract class BaseBottomDialog extends DialogFragment {
    /**
     * Written into every saved state, so its presence in a bundle marks a recreated fragment.
     */
    private static final String REBUILD_KEY = "rebuild";
    /**
     * Argument key read in onCreate. True gives the default style a 0.5 dim; absent or false gives
     * no dim.
     */
    protected static final String DIM_KEY = "dim";
    protected Typeface typeface;
    private View rootView;
    /**
     * Optional extra callback run by onDismiss after the fragment's own dismiss handling.
     */
    private DialogInterface.OnDismissListener dismissListener;
    protected boolean dimBackground = false;
    protected Gson gson;
    /**
     * Window width in pixels for the default style. The default of 0 means MATCH_PARENT.
     */
    protected int width;

    public BaseBottomDialog() {
    }

    /**
     * The context is ignored, so this behaves like the no-argument constructor.
     */
    public BaseBottomDialog(Context context) {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        // Must run in onCreate, before onCreateDialog builds the dialog, for the style to take
        // effect.
        setStyle(STYLE_NORMAL, R.style.dialog);
        if (getArguments() != null) {
            dimBackground = getArguments().getBoolean(DIM_KEY, false);
        }
        gson = new Gson();
        // Loaded again on every creation. createFromAsset throws if the font file is missing from
        // the assets.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "BitNano_v3_3.ttf");

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // These are only defaults. A subclass setWindowStyle runs later in onStart and may turn
        // off outside-touch cancel.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        // Requested before the dialog is returned, which is before any content is attached. The
        // feature must be set before that point.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Style is applied after super.onStart(), when the dialog window exists. The framework needs
     * super.onStart() on every start; only the style is skipped while the host activity is
     * finishing.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null && getActivity().isFinishing()) {
            return;
        }
        if (getDialog() != null) {
            setWindowStyle(getDialog());
        }
    }

    /**
     * Default style: pinned to the bottom and centered horizontally. The width comes from the
     * width field, and the dim depends on dimBackground.
     */
    protected void setWindowStyle(Dialog dialog) {
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        if (width == 0) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            params.width = width;
        }
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (dimBackground) {
            params.dimAmount = 0.5f;
        } else {
            params.dimAmount = 0.0f;//去背景遮盖
        }
        window.setAttributes(params);
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }


    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent drops the layout root's own size params, so setWindowStyle
        // controls the window size. initView then runs only when there is no saved state, or when
        // the saved state lacks the rebuild flag. A fresh start passes the arguments to it;
        // otherwise it gets the saved bundle.
        rootView = inflater.inflate(getLayoutId(), null);
        //被意外kill重走生命周期时
        if (savedInstanceState != null ? !savedInstanceState.getBoolean(REBUILD_KEY, false) : true)
            initView(savedInstanceState == null ? getArguments() : savedInstanceState);
        return rootView;
    }

    /**
     * 子类必须提供
     *
     * @return
     */
    protected abstract int getLayoutId();

    /**
     * 子类必须提供
     *
     * @param savedInstanceState
     */
    protected abstract void initView(Bundle savedInstanceState);

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Set before super so the flag is in every bundle the framework later hands back.
        outState.putBoolean(REBUILD_KEY, true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // After recreation initView was skipped, so the dialog is closed rather than shown with
        // uninitialised views.
        if (savedInstanceState != null && savedInstanceState.getBoolean(REBUILD_KEY, false))
            dismiss();
    }

    public <T extends View> T findView(int id) {
        // rootView is set only in onCreateView, so this works from initView onward.
        return rootView.findViewById(id);
    }


    public void showIn(Activity activity) {
        // Returns silently for a null, finishing or non-AppCompat activity, and shows nothing in
        // those cases.
        if (activity == null || activity.isFinishing() || !(activity instanceof AppCompatActivity))
            return;
        showSafely(((AppCompatActivity) activity).getSupportFragmentManager());
    }

    public void show(Activity activity) {
        showIn(activity);
    }

    public void showSafely(FragmentManager fm) {
        // Already showing means nothing is done, so repeated calls do not stack windows.
        if (isShowing()) {
            return;
        }
        try {
            // The tag is the class name, so each dialog class keeps at most one instance: an added
            // fragment with the same tag is removed first. Any exception here, such as showing
            // after the state was saved, is printed and swallowed.
            Fragment fragmentByTag = fm.findFragmentByTag(getClass().getName());
            if (fragmentByTag != null && fragmentByTag.isAdded()) {
                fm.beginTransaction().remove(fragmentByTag).commit();
            }
            super.show(fm, getClass().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        // Above API 11, dismissAllowingStateLoss is used so that dismissing after the activity has
        // saved its state does not throw.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            dismissAllowingStateLoss();
        } else {
            try {
                super.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only the most recent listener passed to setOnDismissListener is called.
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * False before the dialog exists, for example before show or after the view is destroyed.
     */
    public boolean isShowing() {
        if (getDialog() != null && getDialog().isShowing()) {
            return true;
        } else {
            return false;
        }
    }
}
