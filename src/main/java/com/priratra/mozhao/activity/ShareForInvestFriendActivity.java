/*
 * Shows an invite card for a room and shares a picture of it through the Umeng share SDK. onCreate
 * reads a four-character room code from the "room" extra and gives each character its own text
 * view. It also puts the current user's nickname into the challenge line and draws a QR code with
 * the app logo in its center. Each tap in onClick takes a fresh snapshot of roomLayout from its
 * drawing cache and, for a platform button, passes it to a ShareAction. shareListener closes the
 * screen when a share completes or is cancelled, and onActivityResult passes results back to
 * UMShareAPI so those callbacks can arrive.
 */
package com.priratra.mozhao.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratra.mozhao.R;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.util.AndroidUtil;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.QrCodeUtil;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareForInvestFriendActivity extends BaseActivity implements View.OnClickListener{

    private static final String LOG_TAG = ShareForInvestFriendActivity.class.getSimpleName();

    /**
     * Resource ids of the theme's activity close enter and exit animations, resolved in onCreate;
     * each is 0 when the theme does not define it.
     */
    protected int windowEnterAnim;
    protected int windowExitAnim;

    private RelativeLayout roomLayout;
    private TextView digit1Text;
    private TextView digit2Text;
    private TextView digit3Text;
    private TextView digit4Text;
    private TextView investText;
    private ImageView qrCodeImage;
    private RelativeLayout shareLayout;
    private ImageView posterImage;
    private LinearLayout weixinLayout;
    private LinearLayout friendLayout;
    private LinearLayout qqLayout;
    private LinearLayout qzoneLayout;
    private LinearLayout weiboLayout;
    private LinearLayout reportLayout;
    private TextView cancelButton;

    /**
     * The latest snapshot of roomLayout, replaced on every click; it is the view's own
     * drawing-cache bitmap, not a separate copy made here.
     */
    private Bitmap shareBitmap;
    /**
     * Comes from the "room" extra and must be non-null and at least four characters long, because
     * onCreate reads characters 0 to 3 with substring.
     */
    private String roomCode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_forinvestfriend_layout);

        roomCode = getIntent().getStringExtra("room");

        // Two-step theme lookup: first get the style resource that windowAnimationStyle points to,
        // then read the close enter and exit animations from that style. getResourceId falls back
        // to 0 for a missing attribute, and each TypedArray is recycled once its values are read.
        TypedArray typedArray = getTheme().obtainStyledAttributes(new int[]{
                android.R.attr.windowAnimationStyle
        });
        int windowSet = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        typedArray = getTheme()
                .obtainStyledAttributes(
                        windowSet,
                        new int[]{
                                android.R.attr.activityCloseEnterAnimation,
                                android.R.attr.activityCloseExitAnimation
                        }
                );
        windowEnterAnim = typedArray.getResourceId(0, 0);
        windowExitAnim = typedArray.getResourceId(1, 0);
        typedArray.recycle();

        roomLayout = (RelativeLayout) findViewById(R.id.room);
        investText = (TextView) findViewById(R.id.invest);
        digit1Text = (TextView) findViewById(R.id.digital1);
        digit2Text = (TextView) findViewById(R.id.digital2);
        digit3Text = (TextView) findViewById(R.id.digital3);
        digit4Text = (TextView) findViewById(R.id.digital4);
        qrCodeImage = (ImageView) findViewById(R.id.qrcode);
        // Reads the nickname from the UserManager singleton, so the user info must already be
        // loaded when this screen opens.
        investText.setText("["+UserManager.getInstance().getUserInfo().getNickname()+"@你]我就喜欢虐你，\n有胆就来挑战！");
        // Each view shows one character; for room code "4821" the four views show "4", "8", "2"
        // and "1", and any characters after the fourth are not displayed.
        digit1Text.setText(roomCode.substring(0, 1));
        digit2Text.setText(roomCode.substring(1, 2));
        digit3Text.setText(roomCode.substring(2, 3));
        digit4Text.setText(roomCode.substring(3, 4));
        // The QR side length in pixels, converted from 50 dp for the current screen density.
        int width = AndroidUtil.dip2px(this, 50.0f);

        // The logo decoded from resources is passed as the image to place in the center of the
        // generated code.
        Bitmap qrcodeBitmap = QrCodeUtil.createQrCodeWithCenterImage("https://www.sample-app.example/",
                width, BitmapFactory.decodeResource(getResources(), R.drawable.icon_logo), 0.3f);
        qrCodeImage.setImageBitmap(qrcodeBitmap);

        shareLayout = (RelativeLayout) findViewById(R.id.share_layout);
        posterImage = (ImageView) findViewById(R.id.img);
        weixinLayout = (LinearLayout) findViewById(R.id.weixin_layout);
        friendLayout = (LinearLayout) findViewById(R.id.friend_layout);
        qqLayout = (LinearLayout) findViewById(R.id.qq_layout);
        qzoneLayout = (LinearLayout) findViewById(R.id.qzone_layout);
        weiboLayout = (LinearLayout) findViewById(R.id.weibo_layout);
        reportLayout = (LinearLayout) findViewById(R.id.report_layout);
        cancelButton = (TextView) findViewById(R.id.cancel);

        // Report and cancel share this listener with the platform buttons. onClick has no case for
        // report_layout, so tapping it only takes a snapshot.
        weixinLayout.setOnClickListener(this);
        friendLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        qzoneLayout.setOnClickListener(this);
        weiboLayout.setOnClickListener(this);
        reportLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The snapshot is taken before the switch, so it happens even for cancel; enabling the
        // drawing cache first lets getDrawingCache return a rendered bitmap of the layout.
        roomLayout.setDrawingCacheEnabled(true);
        shareBitmap = roomLayout.getDrawingCache();
        UMImage image = new UMImage(ShareForInvestFriendActivity.this, shareBitmap);
        switch (id) {
            case R.id.cancel:
                finish();
                break;
            case R.id.weixin_layout:
                // Only the WEIXIN share sets the QUALITY compress style; the other platforms use
                // the UMImage default.
                image.compressStyle = UMImage.CompressStyle.QUALITY;
                new ShareAction(ShareForInvestFriendActivity.this)
                        .withMedia(image)
                        .setPlatform(SHARE_MEDIA.WEIXIN)
                        .setCallback(shareListener)
                        .share();
                break;
            case R.id.friend_layout:
                new ShareAction(ShareForInvestFriendActivity.this)
                        .withMedia(image)
                        .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                        .setCallback(shareListener)
                        .share();
                break;
            case R.id.qq_layout:
                new ShareAction(ShareForInvestFriendActivity.this)
                        .withMedia(image)
                        .setPlatform(SHARE_MEDIA.QQ)
                        .setCallback(shareListener)
                        .share();
                break;
            case R.id.qzone_layout:
                new ShareAction(ShareForInvestFriendActivity.this)
                        .withMedia(image)
                        .setPlatform(SHARE_MEDIA.QZONE)
                        .setCallback(shareListener)
                        .share();
                break;
            case R.id.weibo_layout:
                new ShareAction(ShareForInvestFriendActivity.this)
                        .withMedia(image)
                        .setPlatform(SHARE_MEDIA.SINA)
                        .setCallback(shareListener)
                        .share();
                break;
        }
    }

    /**
     * onResult and onCancel both finish the activity; onError only logs, so the user stays on this
     * screen and can pick another platform.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

            LogUtil2.debug(LOG_TAG, "start-platform:" + share_media.getName());
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            LogUtil2.debug(LOG_TAG, "result-platform:" + share_media.getName());
            ShareForInvestFriendActivity.this.finish();
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            LogUtil2.debug(LOG_TAG, "onerror-platform:" + share_media.getName());
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            LogUtil2.debug(LOG_TAG, "oncancel-platform:" + share_media.getName());
            ShareForInvestFriendActivity.this.finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The platform clients report back through activity results, and the SDK needs them passed
        // on to deliver shareListener callbacks.
        UMShareAPI.get(ShareForInvestFriendActivity.this).onActivityResult(requestCode, resultCode, data);
    }

}
