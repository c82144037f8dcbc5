/*
 * Wraps a WebView in a pull-to-refresh layout with a progress bar, and connects it to page scripts
 * through a JsBridge registered as "stub". Public load, reload and history calls are posted to a
 * main-thread Handler. They do nothing once the view is detached, because detaching nulls that
 * handler and destroys the WebView. The WebViewClient blocks network images while a page loads,
 * rewrites its links once it finishes, swaps failed pages for a local no-network page and clears
 * history after a chosen URL. File and image choosers start on the hosting Activity, and the
 * pending ValueCallback is kept in a public field for the result.
 */
package com.priratra.mozhao.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.sina.weibo.sdk.utils.LogUtil;
import com.priratra.mozhao.R;
import com.priratra.mozhao.util.JsBridge;
import com.priratra.mozhao.util.Utils;

import java.util.regex.Pattern;

public class WebViewController extends FrameLayout {

    private static final String TAG = WebViewController.class.getSimpleName();
    private WebView webView;
    private Context context;
    private float downY;
    private float downX;
    /**
     * Scaled touch slop in pixels; a move must pass it before onInterceptTouchEvent counts it as a
     * drag.
     */
    private int touchSlop;
    private int lastRawTouchY;
    private int scrollOffset;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int progressBarHeight;
    private JsBridge jsBridge;
    private static final String NO_NETWORK_URL = "file:///android_asset/live_web/nonetwork.html";
    public static final int FILE_CHOOSER_REQUEST_CODE = 1;
    public ValueCallback<Uri> uploadMessage;
    public static final int IMAGE_CHOOSER_REQUEST_CODE = 2;
    public ValueCallback<Uri[]> uploadMessageArray;
    /**
     * URL that failed and was replaced by the no-network page; getLastUrl returns it while that
     * page is showing.
     */
    private String failedUrl;
    /**
     * URL whose finished load makes onPageFinished clear the history; loadUrl(url, true) sets it
     * and it is reset to null once used.
     */
    private String clearHistoryUrl;
    private ProgressBar progressBar;
    public static final String WEB_CACHE_DIR = "/webcache";
    /**
     * Main-thread handler that queues load calls; it is null after onDetachedFromWindow, which
     * turns those calls into no-ops.
     */
    private Handler handler;
    private WebViewCallback callback;

    private Pattern urlPattern;

    /**
     * Hides the spinner right after calling refresh, so it never waits for a page to load.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refresh();
            swipeRefreshLayout.setRefreshing(false);
        }
    };

    public WebViewController(Context context) {
        super(context);
        init(context);
    }

    public WebViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setWebViewCallback(WebViewCallback callback) {
        this.callback = callback;
    }

    private void init(Context context) {

        this.context = context;
        this.touchSlop = ViewConfiguration.get(this.context).getScaledTouchSlop();
        this.progressBarHeight = Utils.dipToPx(context, 36.0F);
        this.handler = new Handler(Looper.getMainLooper());

        LayoutInflater inflate = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this view with attachToRoot true; the progress bar, refresh layout and
        // WebView are all looked up from it, so those ids must exist in the layout.
        View view = inflate.inflate(R.layout.widget_webview_layout, this, true);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
        webView = (WebView) findViewById(R.id.webview);
        // Consumes long clicks that reach the refresh layout itself, so they go no further.
        swipeRefreshLayout.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        requestLayout();

        // The bridge must exist before setupWebView, which registers it with the page.
        jsBridge = new JsBridge(this.context, this);
        setupWebView();
        urlPattern = Pattern.compile("(http://|ftp://|https://|www){0,1}[^\u4e00-\u9fa5\\s]*?\\.(com|net|cn|me|tw|fr)[^\u4e00-\u9fa5\\s]*");
    }

    public void setRefreshEnable(boolean enable) {
        swipeRefreshLayout.setEnabled(enable);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            lastRawTouchY = (int) event.getRawY();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Only watches touches on their way to the children and never takes them. The down point is
     * stored, and each later move that passes the touch slop and is more vertical than horizontal
     * calls the page's clearGreybg function, which can happen many times in one gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            lastRawTouchY = (int) event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float nowDownY = event.getY();
            float nowDownX = event.getX();

            float diffY = Math.abs(nowDownY - downY);
            float diffX = Math.abs(nowDownX - downX);
            // With a slop of 8, a move 20 down and 5 across calls it; 20 down and 30 across does
            // not.
            if (diffY > touchSlop && diffY > diffX) {
                webView.loadUrl("javascript:clearGreybg()");
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            downX = event.getX();
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Lets the callback claim a URL; with no callback set it returns false, so the WebView opens
     * the URL itself.
     */
    public boolean notifyShouldOverrideUrl(String url, String failReason) {
        return callback != null ? callback.shouldOverrideUrl(url, failReason) : false;
    }

    /**
     * Steps the bar by 5 instead of following the reported value until it passes 90, and hides it
     * at 100 after resetting it to 60 for the next load. At 60 a report of 30 gives 65; at 95 a
     * report of 97 gives 97, while a report of 50 leaves it at 95.
     */
    public void setProgressBar(int value) {
        if (value == 100) {
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(60);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            int current = progressBar.getProgress();
            if (current <= 90) {
                progressBar.setProgress(current + 5);
            } else if (value >= 90) {
                progressBar.setProgress(value);
            }

        }
    }

    /**
     * Asks the user whether to go on after a certificate error: continue proceeds with the load
     * and cancel stops it. The message names the primary error and falls back to a generic text
     * for any other code.
     */
    private void showSslErrorDialog(final WebView view, final SslErrorHandler handler, SslError error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        String message;
        switch (error.getPrimaryError()) {
            case SslError.SSL_UNTRUSTED:
                message = "The certificate authority is not trusted.";
                break;
            case SslError.SSL_EXPIRED:
                message = "The certificate has expired.";
                break;
            case SslError.SSL_IDMISMATCH:
                message = "The certificate Hostname mismatch.";
                break;
            case SslError.SSL_NOTYETVALID:
                message = "The certificate is not yet valid.";
                break;
            case SslError.SSL_DATE_INVALID:
                message = "The date of the certificate is invalid";
                break;
            default:
                message = "A generic error occurred";
        }
        message += " Do you want to continue anyway?";
        builder.setTitle("SSL Certificate Error");
        builder.setMessage(message);
        builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed();
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Installs both clients, exposes the bridge to page scripts and turns on JavaScript, DOM
     * storage, the database and the app cache, the last two stored under the app's files dir plus
     * /webcache/.
     */
    @SuppressLint("JavascriptInterface")
    private void setupWebView() {

        webView.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                LogUtil.d(TAG, url);
                // Empty URLs are left to the WebView.
                if (TextUtils.isEmpty(url)) {
                    return false;
                }
                // Links with target _blank were given this prefix by injectLinkTargetScript; they
                // open here, unless the callback takes them.
                if (url.startsWith("newtab:")) {
                    String link = url.substring("newtab:".length());
                    if (!notifyShouldOverrideUrl(link, null)) {
                        view.loadUrl(link);
                    }
                    return true;
                }
                // Any other URL gets the default handling, so the WebView loads it.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Images are held back while the page loads and let through again in
                // onPageFinished.
                view.getSettings().setBlockNetworkImage(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished page, so links that scripts add later stay unchanged
                // until the next load.
                injectLinkTargetScript(view);
                view.getSettings().setBlockNetworkImage(false);
                if (callback != null) {
                    String title = view.getTitle();
                    // A title that looks like a URL is not passed on.
                    if (!isUrlLike(title)) {
                        callback.onReceivedTitle(title);
                    }
                }
                // Clearing waits until the requested page has finished, and only an exact match
                // with the reported URL triggers it.
                if (url.equals(clearHistoryUrl)) {
                    webView.clearHistory();
                    clearHistoryUrl = null;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Skipping errors from the no-network page itself keeps a failure there from
                // reloading it in a loop; the failing URL is kept for getLastUrl.
                if (!NO_NETWORK_URL.equals(failingUrl)) {
                    failedUrl = failingUrl;
                    view.loadUrl(NO_NETWORK_URL);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                showSslErrorDialog(view, handler, error);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Every progress report goes through setProgressBar's stepping.
                setProgressBar(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts are answered at once and no dialog is shown.
                result.confirm();
                return true;
            }

            // Every openFileChooser overload forwards to the single-file chooser and ignores the
            // accept type and capture arguments.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                WebViewController.this.openFileChooser(uploadMsg);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true keeps filePathCallback pending; it is stored in
                // uploadMessageArray until the chooser's result arrives.
                openImageChooser(filePathCallback);
                return true;
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                WebViewController.this.openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                WebViewController.this.openFileChooser(uploadMsg);
            }


            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // Confirms are accepted at once without a dialog, so a page's confirm call always
                // gets true.
                result.confirm();
                return true;
            }
        });

        // Page scripts reach the bridge under the name stub, and onDetachedFromWindow removes it
        // by the same name.
        webView.addJavascriptInterface(jsBridge, "stub");

        WebSettings webSettings = webView.getSettings();

        webSettings.setBuiltInZoomControls(false);
        try {
            webSettings.setJavaScriptEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSavePassword(false);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        try {
            webSettings.setDatabaseEnabled(true);
            String path = this.context.getFilesDir().getAbsolutePath() + WEB_CACHE_DIR + "/";
            webSettings.setDatabasePath(path);
            webSettings.setAppCachePath(path);
            webSettings.setAppCacheEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null title counts as not URL-like, so onPageFinished passes it on.
     */
    private boolean isUrlLike(String title) {
        return title != null && urlPattern.matcher(title).find();
    }


    /**
     * Tears the view down for good. Pending posts are dropped and the handler is nulled, so later
     * load calls return at once. The clients and bridge are removed before the WebView is
     * destroyed, so the view cannot be used again after this.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        webView.stopLoading();
        webView.removeJavascriptInterface("stub");
        webView.removeAllViews();
        webView.setDownloadListener(null);
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        jsBridge.onDestroy();
        jsBridge = null;
        callback = null;
        context = null;
    }

    /**
     * Gives the failed URL instead of the local no-network page, so a retry can load the real
     * page; it can be null if no failure was recorded.
     */
    public String getLastUrl() {
        String url = webView.getUrl();
        if (isNoNetworkUrl(url)) {
            return failedUrl;
        }
        return url;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Rewrites the page's anchors through a javascript: URL. Links with target _blank get the
     * newtab: prefix that shouldOverrideUrlLoading strips off. Links that are just # or whose
     * resolved href ends in # become javascript:; so tapping them goes nowhere, and both kinds get
     * target _shelf.
     */
    private void injectLinkTargetScript(WebView view) {
        StringBuilder builder = new StringBuilder()
                .append("javascript:\n")
                .append("var allALnks_ = document.getElementsByTagName('a');")
                .append("\n")
                .append("if(allALnks_){")
                .append("\n")
                .append(" var i = 0;")
                .append("\n")
                .append(" for(i=0; i<allALnks_.length; i++){")
                .append("\n")
                .append("     var lnk_ = allALnks_[i];")
                .append("\n")
                .append("     var target = lnk_.getAttribute('target');")
                .append("\n")
                .append("     if(target=='_blank'){")
                .append("\n")
                .append("         lnk_.href = 'newtab:' + lnk_.href;")
                .append("\n")
                .append("         lnk_.setAttribute('target', '_shelf');")
                .append("\n")
                .append("     }else{")
                .append("\n")
                .append("         if(lnk_.href=='#'){")
                .append("\n")
                .append("             lnk_.href = 'javascript:;';")
                .append("\n")
                .append("             lnk_.setAttribute('target', '_shelf');")
                .append("\n")
                .append("         }else{")
                .append("\n")
                .append("             var l_ = lnk_.href.length;")
                .append("\n")
                .append("             var tmp = lnk_.href.substring(l_-1, l_);")
                .append("\n")
                .append("             if(tmp=='#'){")
                .append("\n")
                .append("                 lnk_.href = 'javascript:;';")
                .append("\n")
                .append("                 lnk_.setAttribute('target', '_shelf');")
                .append("\n")
                .append("             }")
                .append("\n")
                .append("         }")
                .append("\n")
                .append("     }")
                .append("\n")
                .append(" }")
                .append("\n")
                .append("};");
        view.loadUrl(builder.toString());
    }

    /**
     * The prefix match also covers the page with a query or fragment appended.
     */
    private boolean isNoNetworkUrl(String url) {
        return (url != null)
                && (url.equals(NO_NETWORK_URL) || url.startsWith(NO_NETWORK_URL));
    }

    public void refresh() {
        if (handler == null) {
            return;
        }

    }

    /**
     * Shows the spinner, offset 0 to 100 px from the top, and calls the listener directly, since
     * setRefreshing does not call it; the listener then hides the spinner again at once.
     */
    public void startRefresh() {
        swipeRefreshLayout.setProgressViewOffset(false, 0, 100);
        swipeRefreshLayout.setRefreshing(true);
        refreshListener.onRefresh();
    }

    /**
     * Posted so it runs on the main thread; after detach it returns without doing anything.
     */
    public void reload() {
        if (handler == null) {
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                doReload();
            }
        });
    }

    /**
     * Exceptions from the WebView are printed and swallowed, so a failed reload gives no sign to
     * the caller.
     */
    private void doReload() {
        try {
            webView.reload();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doStopLoading() {
        try {
            webView.stopLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadUrl(final String url) {
        loadUrl(url, false);
    }

    /**
     * An empty URL loads nothing, and with clearHistory it clears the history at once. Otherwise
     * the clearing waits until onPageFinished reports this URL.
     */
    public void loadUrl(final String url, final boolean clearHistory) {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!TextUtils.isEmpty(url)) {
                        webView.loadUrl(url);
                        if (clearHistory) {
                            clearHistoryUrl = url;
                        }
                    } else {
                        if (clearHistory) {
                            webView.clearHistory();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Clears at once on the main thread, unlike loadUrl(url, true), which waits for its page to
     * finish.
     */
    public void clearHistory() {
        if (handler == null) {
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.clearHistory();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Keeps the callback in uploadMessage and asks the system for an openable image under
     * FILE_CHOOSER_REQUEST_CODE. The context must be an Activity, or the cast fails.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        uploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        Activity activity = (Activity) context;
        activity.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_REQUEST_CODE);
    }

    /**
     * Works like openFileChooser but for the multi-file callback, kept in uploadMessageArray and
     * reported under IMAGE_CHOOSER_REQUEST_CODE.
     */
    public void openImageChooser(ValueCallback<Uri[]> uploadMsg) {
        uploadMessageArray = uploadMsg;
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");

        Activity activity = (Activity) context;
        activity.startActivityForResult(chooserIntent, IMAGE_CHOOSER_REQUEST_CODE);
    }

    /**
     * Lets the host claim URLs and receive page titles; the newtab path passes null as failReason.
     */
    public interface WebViewCallback {
        boolean shouldOverrideUrl(String url, String failReason);

        void onReceivedTitle(String title);
    }
}
