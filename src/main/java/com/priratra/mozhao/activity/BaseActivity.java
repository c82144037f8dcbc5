/*
 * Gives every screen its own Gson instance, the bundled pixel typeface and a loading dialog.
 * Subclasses must call super.onCreate before they use gson or either typeface, because both are
 * set there.
 */
package com.priratra.mozhao.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;
import com.priratra.mozhao.dialog.LoadingDialog;

/**
 * Activity基类
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";
    protected Gson gson;
    protected Typeface typeface;
    protected Typeface customTypeface;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new Gson();
        // The font asset is loaded again in each activity's onCreate. customTypeface refers to the
        // same object, so both fields give the same font.
        typeface = Typeface.createFromAsset(getAssets(), "BitNano_v3_3.ttf");
        customTypeface = typeface;
    }

    public void showLoading() {
        // Each call makes a new dialog and keeps only the latest one in loadingDialog, which
        // hideLoading later closes.
        loadingDialog = LoadingDialog.newInstance(null);
        loadingDialog.showIn(this);
    }

    /**
     * May be called from OkHttp's threads: the dialog is closed on the main thread.
     */
    public void hideLoading() {
        // The dialog is copied to a local and the field is cleared before posting. A second call,
        // made before the posted dismiss runs, then finds null and posts nothing.
        final LoadingDialog dialog = loadingDialog;
        loadingDialog = null;
        if (dialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        }
    }
}
