/*
 * Shows an app-update prompt and downloads and installs the new package. initView reads title,
 * content, url and code from the arguments set by newInstance. When code is 1 the user picks
 * cancel or confirm; when it is 2 the download starts at once. downloadApk streams the response
 * into the app's files folder on an OkHttp callback thread, and posts percentages through
 * progressHandler to the progress bar. When the body is complete, installApk checks the package
 * signature against the running app before starting the system installer. The downloading flag,
 * shared across threads, stops repeated confirm taps from starting a second download while one is
 * running.
 */
package com.priratra.mozhao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priratra.mozhao.R;
import com.priratra.mozhao.util.AndroidUtil;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 版本升级
 */

public class UpdateDialog extends BaseBottomDialog implements View.OnClickListener {
    private static final String TAG = "UpdateDialog";

    /**
     * The only two codes the UpdateListener receives: cancel when the dialog is dismissed by the
     * cancel button, confirm on each confirm tap.
     */
    public static final int CODE_CANCEL = -1;
    public static final int CODE_CONFIRM = 1;

    private TextView titleView;
    private TextView contentView;
    private TextView cancelView;
    private TextView confirmView;
    private ProgressBar progressBar;
    private LinearLayout bottomLayout;

    private UpdateListener listener;
    private String title;
    private String content;
    private String url;
    /**
     * Update mode read from arguments: 1 lets the user choose, 2 hides the buttons and downloads
     * at once, and any other value does neither.
     */
    private int code;

    /**
     * Set on the main thread when a download starts and cleared on the download thread when it
     * ends. The confirm button starts a new download only while this is false.
     */
    private volatile boolean downloading = false;

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Created with the dialog, so it is bound to the thread that built it; download threads send
     * it messages whose arg1 holds a percent from 0 to 100.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            progressBar.setProgress(msg.arg1);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_update_layout;
    }

    public static UpdateDialog newInstance(Bundle bundle) {
        UpdateDialog updateDialog = new UpdateDialog();
        updateDialog.setArguments(bundle);
        return updateDialog;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        bottomLayout = (LinearLayout) findView(R.id.bottom_layout);
        titleView = (TextView) findView(R.id.title);
        contentView = (TextView) findView(R.id.content);
        cancelView = (TextView) findView(R.id.cancel);
        confirmView = (TextView) findView(R.id.confirm);
        progressBar = (ProgressBar) findView(R.id.progress);

        code = arguments.getInt("code", 0);
        title = arguments.getString("title", "");
        content = arguments.getString("content", "");
        url = arguments.getString("url", "");
        titleView.setText(title);
        contentView.setText(content);
        // For a code other than 1 or 2, the bottom layout keeps the visibility set in the layout
        // file, and no download starts.
        if (code == 1) {
            bottomLayout.setVisibility(View.VISIBLE);
        } else if (code == 2) {
            bottomLayout.setVisibility(View.GONE);
            downloadApk(url);
        }
        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.cancel:
                if (listener != null) {
                    listener.onResult(CODE_CANCEL);
                }
                // The dialog is dismissed after the listener is told; once it is detached,
                // getActivity returns null and a running download will not install.
                this.dismiss();
                break;
            case R.id.confirm:
                if (listener != null) {
                    // The listener hears every confirm tap, even those made while a download is
                    // already running.
                    listener.onResult(CODE_CONFIRM);
                }
                if (!downloading)
                    downloadApk(url);
                break;
        }
    }

    @Override
    protected void setWindowStyle(Dialog dialog) {
        Window window = dialog.getWindow();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // 设置对话框的宽度
        params.width = Math.round(AndroidUtil.getScreenSize().first);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // 设置背景遮光
        params.dimAmount = 0.8f;
        window.setAttributes(params);
        window.setGravity(Gravity.CENTER);
    }

    /**
     * 下载新版本
     */
    private void downloadApk(final String url) {
        progressBar.setVisibility(View.VISIBLE);
        // Set before the worker starts, so a second confirm tap during the call cannot start
        // another download.
        downloading = true;
        // The package is kept in this app's own files folder, where no other app can replace it
        // between the signature check and the install.
        final File folder = getActivity().getFilesDir();
        // The thread only builds the request and enqueues it; enqueue runs the callbacks on
        // OkHttp's own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient();
                // Takes the text after the last slash as the file name: "a/b/x.apk" gives "x.apk",
                // and a URL with no slash is used whole.
                final String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                LogUtil2.debug(TAG, "start load");
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Clears the flag before telling the user, so the confirm button can retry
                        // at once.
                        downloading = false;
                        showDownloadFailed();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        InputStream is = null;
                        byte[] buf = new byte[1024];
                        int len = 0;
                        FileOutputStream fos = null;
                        File downloadFile = null;
                        boolean completed = false;
                        try {
                            is = response.body().byteStream();
                            // Returns -1 when the server sends no length; the completeness test
                            // below then accepts any length.
                            long total = response.body().contentLength();
                            if (is != null) {
                                Log.d(TAG, "onResponse: 不为空");
                                File file = new File(folder, fileName);
                                downloadFile = file;
                                fos = new FileOutputStream(file);
                                // Others may read it, as the installer must; only this app writes it.
                                file.setReadable(true, false);
                                long sum = 0;
                                while ((len = is.read(buf)) != -1) {
                                    fos.write(buf, 0, len);
                                    sum += len;
                                    LogUtil2.debug(TAG, "total:" + total + "-------progress:" + sum);
                                    // Percent of the body received so far: with total 2048 and sum
                                    // 1024 this gives 50, and each chunk of up to 1024 bytes posts
                                    // a new value.
                                    int progress = (int) (sum * 100 / total);
                                    Message message = progressHandler.obtainMessage();
                                    message.arg1 = progress;
                                    message.sendToTarget();
                                }
                                // The body counts as complete only if the HTTP status was
                                // successful and, when the length is known, every byte arrived;
                                // with total 5000 and sum 4096 this stays false.
                                completed = response.isSuccessful() && (total < 0 || sum == total);
                            }
                            // Sets the bar to full once reading ends, whether or not the body was
                            // complete.
                            Message message = progressHandler.obtainMessage();
                            message.arg1 = 100;
                            message.sendToTarget();
                            fos.flush();
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (Exception e) {
                            completed = false;
                            showDownloadFailed();
                        } finally {
                            // Cleared in finally so that a failed or thrown read still lets the
                            // next confirm tap restart the download.
                            downloading = false;
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                }
                            }
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                }
                            }
                            // Only a complete file is installed. Any exception above leaves
                            // completed false. Nothing is installed once the dialog has been
                            // closed, as the cancel button does.
                            Context context = getActivity();
                            if (completed && downloadFile != null && context != null) {
                                installApk(context, downloadFile);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Hides the bar and tells the user, from any thread; the confirm button can then start the
     * download again.
     */
    private void showDownloadFailed() {
        ToastUtils.postToast("下载失败！");
        progressHandler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 安装apk
     */
    private void installApk(Context context, File file) {
        // Both checks return quietly, so a missing file or a package signed differently from the
        // running app starts no installer and shows no message.
        if (!file.exists()) return;
        if (!hasSameSignature(context, file)) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 校验安装包签名与当前应用一致
     */
    private boolean hasSameSignature(Context context, File file) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        // An archive that cannot be parsed or has no signatures is rejected rather than compared.
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals needs both signature arrays to have the same length and equal entries
            // in the same order.
            return Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Receives CODE_CANCEL or CODE_CONFIRM; it is never told whether a download or install
     * succeeded.
     */
    public interface UpdateListener {
        void onResult(int code);
    }
}
