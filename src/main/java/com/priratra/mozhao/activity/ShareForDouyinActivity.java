/*
 * Shows a share sheet like ShareActivity's, but for a bitmap already held by BitmapUtil rather
 * than one it downloads. onCreate reads the theme's close animations, wires the rows and shows the
 * cached bitmap. Each platform row builds a UMImage from that bitmap and starts a share through
 * the share SDK. There are no per-platform flags, no loader and no server report, so every tap
 * starts a new share. The listener closes the screen on result or cancel and only logs errors.
 */
package com.priratra.mozhao.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratra.mozhao.R;
import com.priratra.mozhao.util.BitmapUtil;
import com.priratra.mozhao.util.LogUtil2;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareForDouyinActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ShareForDouyinActivity";


    private ImageView imageView;
    private LinearLayout weixinLayout;
    private LinearLayout friendLayout;
    private LinearLayout qqLayout;
    private LinearLayout qzoneLayout;
    private LinearLayout weiboLayout;
    private LinearLayout reportLayout;
    private TextView cancelText;


    private Bitmap shareBitmap;

    /**
     * Close animation ids from the theme, 0 when absent, passed to overridePendingTransition in
     * finish.
     */
    protected int enterAnim;
    protected int exitAnim;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_for_douyin_layout);


        // Same two-step lookup as ShareActivity: the window animation style first, then the close
        // enter and exit animations inside it. Each TypedArray is recycled before the variable is
        // reused.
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



        imageView = (ImageView) findViewById(R.id.img);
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

        // Nothing is downloaded here, so the bitmap must already be in BitmapUtil before this
        // screen starts. The same object is shown and passed to every share.
        shareBitmap = BitmapUtil.getCachedBitmap();

        imageView.setImageBitmap(shareBitmap);

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Built on every click, cancel included, from whatever shareBitmap held when onCreate ran.
        UMImage image = new UMImage(ShareForDouyinActivity.this, shareBitmap);
        switch (id) {
            case R.id.weixin_layout:
                // Only this row sets the QUALITY compress style; the others keep UMImage's
                // default.
                image.compressStyle = UMImage.CompressStyle.QUALITY;
                new ShareAction(this).withMedia(image).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(shareListener).share();
                break;
            case R.id.friend_layout:
                new ShareAction(this).withMedia(image).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).setCallback(shareListener).share();
                break;
            case R.id.qq_layout:
                new ShareAction(this).withMedia(image).setPlatform(SHARE_MEDIA.QQ).setCallback(shareListener).share();
                break;
            case R.id.qzone_layout:
                new ShareAction(this).withMedia(image).setPlatform(SHARE_MEDIA.QZONE).setCallback(shareListener).share();
                break;
            case R.id.weibo_layout:
                new ShareAction(this).withMedia(image).setPlatform(SHARE_MEDIA.SINA).setCallback(shareListener).share();
                break;
            case R.id.cancel:
                finish();
                break;
        }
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

        // Only the close animations are swapped in; this screen has no loader to hide.
        overridePendingTransition(enterAnim, exitAnim);
    }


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
            // An error is only logged. The sheet stays open with no message, and any row can be
            // tapped again.
            LogUtil2.debug(TAG,"onerror-platform:"+platform.getName());
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            LogUtil2.debug(TAG,"oncancel-platform:"+platform.getName());
            finish();
        }
    };





}
