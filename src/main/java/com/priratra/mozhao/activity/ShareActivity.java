/*
 * Shows a share sheet for an image made by the server and hands that image to the share SDK for
 * one of five platforms. onCreate downloads the image with Glide from a URL built from the user id
 * and the type extra. Until the listener stores the bitmap, every platform row only shows a wait
 * toast. A tap on a row with a ready bitmap sets that platform's flag, reports the share when the
 * isAnswer extra is true, shows the loader and starts the share. shareListener closes the screen
 * on result or cancel. Closing plays the theme's close animations read in onCreate.
 */
package com.priratra.mozhao.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.priratra.mozhao.R;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.TrustedHttpClients;
import com.priratra.mozhao.util.ToastUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ShareActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ShareActivity";


    /**
     * One flag per platform. Each flag is set on the first share and cleared only when that share
     * fails, so each platform can start at most one share at a time on this screen.
     */
    private boolean weixinSharing, friendSharing, qqSharing, qzoneSharing, weiboSharing;

    private ImageView imageView;
    private AVLoadingIndicatorView loadingView;
    private LinearLayout weixinLayout;
    private LinearLayout friendLayout;
    private LinearLayout qqLayout;
    private LinearLayout qzoneLayout;
    private LinearLayout weiboLayout;
    private LinearLayout reportLayout;
    private TextView cancelText;


    /**
     * Set only in onResourceReady and null until the download finishes. Each platform row checks
     * it before sharing.
     */
    private Bitmap shareBitmap;
    private String shareUrl;

    /**
     * Animation resource ids read from the theme in onCreate and passed to
     * overridePendingTransition in finish. Each is 0 when the theme has none.
     */
    protected int enterAnim;
    protected int exitAnim;

    /**
     * Sent as tag_id in the image URL. It comes from the type extra and defaults to 0.
     */
    private int type;
    /**
     * From the isAnswer extra, default false. When it is true, every share that starts is also
     * reported through reportShare.
     */
    private boolean isAnswer;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_layout);


        // Two-step theme lookup: first the resource id of the window animation style, then the
        // close enter and exit animations inside that style. Each TypedArray is recycled before
        // the variable is reused.
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{
                android.R.attr.windowAnimationStyle
        });
        int windowAnimationStyleResId = a.getResourceId(0, 0);
        a.recycle();

        a = getTheme().obtainStyledAttributes(windowAnimationStyleResId,
                new int[]{
                        android.R.attr.activityCloseEnterAnimation,
                        android.R.attr.activityCloseExitAnimation
                });
        enterAnim = a.getResourceId(0, 0);
        exitAnim = a.getResourceId(1, 0);
        a.recycle();


        type = getIntent().getIntExtra("type", 0);
        isAnswer = getIntent().getBooleanExtra("isAnswer", false);

        imageView = (ImageView) findViewById(R.id.img);
        loadingView = (AVLoadingIndicatorView) findViewById(R.id.avi);
        weixinLayout = (LinearLayout) findViewById(R.id.weixin_layout);
        friendLayout = (LinearLayout) findViewById(R.id.friend_layout);
        qqLayout = (LinearLayout) findViewById(R.id.qq_layout);
        qzoneLayout = (LinearLayout) findViewById(R.id.qzone_layout);
        weiboLayout = (LinearLayout) findViewById(R.id.weibo_layout);
        reportLayout = (LinearLayout) findViewById(R.id.report_layout);
        cancelText = (TextView) findViewById(R.id.cancel);

        weixinLayout.setOnClickListener(this);
        friendLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        qzoneLayout.setOnClickListener(this);
        weiboLayout.setOnClickListener(this);
        reportLayout.setOnClickListener(this);
        cancelText.setOnClickListener(this);

        // Query pairs are appended with &. For example, user id 42 and type 3 give a URL ending in
        // &user_id=42&tag_id=3.
        shareUrl = ApiUrls.buildUrl(ApiUrls.SHARE_IMAGE) + "&user_id=" + UserManager.getInstance().getUserInfo().getUser_id() + "&tag_id=" + type;
        LogUtil2.debug(TAG, shareUrl);
        // The loader stays up until the image arrives. If the load fails, it is never hidden and
        // shareBitmap stays null, so the rows keep showing the wait toast.
        loadingView.show();
        // submit() loads into a Glide target rather than a view, so onResourceReady puts the image
        // into imageView by hand. DiskCacheStrategy.ALL keeps the download in Glide's disk cache,
        // whose default folder is image_manager_disk_cache, the folder SettingActivity measures
        // and clears.
        Glide.with(this).load(shareUrl).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Returning false leaves failure handling to Glide, and nothing in this screen
                // changes.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {


                if (resource != null) {
                    // The cast expects a BitmapDrawable. The Bitmap inside it is kept because
                    // UMImage is built from a Bitmap.
                    shareBitmap = ((BitmapDrawable) resource).getBitmap();
                    LogUtil2.debug(TAG, "width:" + shareBitmap.getWidth() + "---height:" + shareBitmap.getHeight());
                    imageView.setImageDrawable(resource);
                    loadingView.hide();
                }

                return false;
            }
        }).submit();


    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Built on every click, including cancel and while shareBitmap is still null. Each
        // platform case uses it only after its null check.
        UMImage image = new UMImage(ShareActivity.this, shareBitmap);
        switch (id) {
            case R.id.weixin_layout:
                if (shareBitmap == null) {
                    ToastUtils.postToast("下载中，请稍等！");
                    return;
                }
                // The flag blocks repeat taps. reportShare is sent when the share starts, whether
                // or not the share later succeeds.
                if (!weixinSharing) {
                    weixinSharing = true;
                    if(isAnswer)
                        reportShare();
                    loadingView.show();
                    // Only this row sets the QUALITY compress style; the other rows keep UMImage's
                    // default.
                    image.compressStyle = UMImage.CompressStyle.QUALITY;
                    new ShareAction(this).withMedia(image).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(shareListener).share();

                }
                break;
            case R.id.friend_layout:
                if (shareBitmap == null) {
                    ToastUtils.postToast("下载中，请稍等！");
                    return;
                }
                if (!friendSharing) {
                    friendSharing = true;
                    if(isAnswer)
                        reportShare();
                    loadingView.show();
                    new ShareAction(this).withMedia(image).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).setCallback(shareListener).share();

                }
                break;
            case R.id.qq_layout:
                if (shareBitmap == null) {
                    ToastUtils.postToast("下载中，请稍等！");
                    return;
                }
                if (!qqSharing) {
                    qqSharing = true;
                    if(isAnswer)
                        reportShare();
                    loadingView.show();
                    new ShareAction(this).withMedia(image).setPlatform(SHARE_MEDIA.QQ).setCallback(shareListener).share();

                }
                break;
            case R.id.qzone_layout:
                if (shareBitmap == null) {
                    ToastUtils.postToast("下载中，请稍等！");
                    return;
                }
                if (!qzoneSharing) {
                    qzoneSharing = true;
                    if(isAnswer)
                        reportShare();
                    loadingView.show();
                    new ShareAction(this).withMedia(image).setPlatform(SHARE_MEDIA.QZONE).setCallback(shareListener).share();

                }
                break;
            case R.id.weibo_layout:
                if (shareBitmap == null) {
                    ToastUtils.postToast("下载中，请稍等！");
                    return;
                }
                if (!weiboSharing) {
                    weiboSharing = true;
                    if(isAnswer)
                        reportShare();
                    loadingView.show();
                    new ShareAction(this).withMedia(image).setPlatform(SHARE_MEDIA.SINA).setCallback(shareListener).share();

                }
                break;
            case R.id.cancel:
                finish();
                break;
        }
    }

    /**
     * GET request carrying only user_id. Neither the response nor a failure is looked at; the
     * response is only closed.
     */
    private void reportShare() {
        OkHttpClient client = TrustedHttpClients.getClient(ShareActivity.this);
        String url = ApiUrls.buildUrl(ApiUrls.SHARE_REPORT) + "&user_id=" + UserManager.getInstance().getUserInfo().getUser_id();
        LogUtil2.debug(TAG, url);
        Request request = new Request.Builder().
                url(url).
                build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results on to UMShareAPI so the SDK receives the results of screens it
        // opened for a share.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // The loader is hidden on every path through finish: cancel, and the listener's result and
        // cancel callbacks.
        loadingView.hide();
        overridePendingTransition(enterAnim, exitAnim);
    }


    /**
     * Result and cancel close the screen. An error leaves the sheet open: the loader is hidden and
     * that platform's flag cleared, so the user can try again.
     */
    private UMShareListener shareListener = new UMShareListener() {

        @Override
        public void onStart(SHARE_MEDIA platform) {
            LogUtil2.debug(TAG,"start-platform:"+platform.getName());
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            LogUtil2.debug(TAG,"result-platform:"+platform.getName());
            finish();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            LogUtil2.debug(TAG,"onerror-platform:"+platform.getName());
            ToastUtils.postToast("分享失败！");
            loadingView.hide();
            // Only the failed platform's flag is cleared. Flags set by earlier shares on other
            // platforms stay set.
            if (platform == SHARE_MEDIA.WEIXIN) weixinSharing = false;
            else if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) friendSharing = false;
            else if (platform == SHARE_MEDIA.QQ) qqSharing = false;
            else if (platform == SHARE_MEDIA.QZONE) qzoneSharing = false;
            else if (platform == SHARE_MEDIA.SINA) weiboSharing = false;
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            LogUtil2.debug(TAG,"oncancel-platform:"+platform.getName());
            finish();
        }
    };




}
