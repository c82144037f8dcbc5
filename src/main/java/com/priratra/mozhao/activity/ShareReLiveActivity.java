/*
 * Builds one of three share cards and shares a snapshot of it through the Umeng SDK. The
 * "shareType" extra chooses the profile, score or number card. onCreate fills that card from
 * intent extras, the logged-in user and a bitmap cached in BitmapUtil, scales it for the screen
 * and makes it visible. onClick reads the chosen card's drawing cache, shows a toast instead of
 * sharing while that bitmap is null, and lets each platform be shared at most once through the
 * *Shared flags. shareListener sets RESULT_OK and finishes on success or cancel, and finish
 * applies the theme's close animation. onDestroy recycles the cached bitmap held in BitmapUtil.
 */
package com.priratra.mozhao.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.priratra.mozhao.R;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.util.AndroidUtil;
import com.priratra.mozhao.util.BitmapUtil;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.QrCodeUtil;
import com.priratra.mozhao.util.ToastUtils;
import com.priratra.mozhao.util.TrustedHttpClients;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ShareReLiveActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = ShareReLiveActivity.class.getSimpleName();

    /**
     * Theme close-animation ids used by the finish override; a value of 0 passed to
     * overridePendingTransition means no animation for that side.
     */
    protected int windowEnterAnim;
    protected int windowExitAnim;

    private LinearLayout weixinLayout;
    private LinearLayout friendLayout;
    private LinearLayout qqLayout;
    private LinearLayout qzoneLayout;
    private LinearLayout weiboLayout;
    private LinearLayout reportLayout;
    private TextView cancelButton;

    /**
     * Created once in onCreate and placed into whichever card is shown.
     */
    private Bitmap qrBitmap;
    /**
     * Snapshot of the selected card taken on each click. It stays null when shareType matches none
     * of the three constants, for example the default 0, so every platform button then only shows
     * the toast.
     */
    private Bitmap cardBitmap;


    private int shareType;

    /**
     * Values of the "shareType" extra; each picks one of the snap1, snap2 or snap3 views.
     */
    public static final int SHARE_CARD_PROFILE = 1;
    public static final int SHARE_CARD_SCORE = 2;
    public static final int SHARE_CARD_NUM = 3;

    private int shareContent;

    private String extraText;

    private View profileCard;
    private View scoreCard;
    private View numCard;

    /**
     * Chooses the 0.55 scale instead of 0.45 for the card preview.
     */
    private boolean largeScreen;

    /**
     * Each flag is set to true just before its share starts and is never reset in this class. A
     * second tap on the same platform therefore does nothing, while the other platforms stay
     * available.
     */
    private boolean weixinShared;
    private boolean friendShared;
    private boolean qqShared;
    private boolean weiboShared;
    private boolean qzoneShared;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_relive_layout);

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

        // Screens at least twice as tall as wide show the cards at a larger scale
        int fullHeight = AndroidUtil.getScreenHeight(this) + AndroidUtil.getStatusBarHeight(this);
        // Example: with a width of 1080 px, a screen height of 1920 and a status bar of 63 gives
        // 1983, below 2160, so the screen is not large; a height of 2094 plus 66 reaches 2160 and
        // counts as large.
        if (fullHeight >= AndroidUtil.getScreenWidth(this) * 2) {
            largeScreen = true;
        }

        profileCard = findViewById(R.id.snap1);
        scoreCard = findViewById(R.id.snap2);
        numCard = findViewById(R.id.snap3);
        // The cache is enabled here once, so onClick can call getDrawingCache directly on
        // whichever card was chosen.
        profileCard.setDrawingCacheEnabled(true);
        scoreCard.setDrawingCacheEnabled(true);
        numCard.setDrawingCacheEnabled(true);

        // The default 0 matches no card constant, so no card is filled or made visible.
        shareType = getIntent().getIntExtra("shareType", 0);

        int width = AndroidUtil.dip2px(this, 50.0f);
        qrBitmap = QrCodeUtil.createQrCodeWithCenterImage("https://www.sample-app.example/",
                width, BitmapFactory.decodeResource(getResources(), R.drawable.icon_logo), 0.3f);

        if (shareType == SHARE_CARD_PROFILE) {
            // Extras are non-null in this branch because shareType was itself read from them and
            // came back as 1.
            Bundle bundle = getIntent().getExtras();
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            ImageView avatarImageView = (ImageView) profileCard.findViewById(R.id.avatar);
            // Glide loads the avatar URL asynchronously; a null or empty avatar shows the default
            // drawable instead.
            if (!TextUtils.isEmpty(userInfo.getAvatar())) {
                Glide.with(this).load(userInfo.getAvatar()).into(avatarImageView);
            } else {
                avatarImageView.setImageResource(R.drawable.icon_default_avatar);
            }
            ((TextView) profileCard.findViewById(R.id.nickname)).setText(userInfo.getNickname());
            ((TextView) profileCard.findViewById(R.id.question)).setText(bundle.getString("question", ""));
            // The cached bitmap is optional here; when it is absent the video view keeps its
            // layout image. onDestroy recycles it afterwards.
            if (BitmapUtil.getCachedBitmap() != null) {
                ((RoundedImageView) profileCard.findViewById(R.id.video)).setImageBitmap(BitmapUtil.getCachedBitmap());
            }
            ((ImageView) profileCard.findViewById(R.id.qr)).setImageBitmap(qrBitmap);
            // Scaling only changes how the card is drawn on screen. Layout size, and with it the
            // size of the drawing-cache snapshot, stays the same.
            if (largeScreen) {
                profileCard.setScaleX(0.55f);
                profileCard.setScaleY(0.55f);
            } else {
                profileCard.setScaleX(0.45f);
                profileCard.setScaleY(0.45f);
            }
            profileCard.setVisibility(View.VISIBLE);

        } else if (shareType == SHARE_CARD_SCORE) {
            Bundle bundle = getIntent().getExtras();
            ((ImageView) scoreCard.findViewById(R.id.qr)).setImageBitmap(qrBitmap);
            ((TextView) scoreCard.findViewById(R.id.num)).setText("本次挑战共答对"+bundle.getInt("score", 0)+"题获得");
            ((TextView) scoreCard.findViewById(R.id.score)).setText(String.valueOf(bundle.getInt("see", 0)));
            if (largeScreen) {
                scoreCard.setScaleX(0.55f);
                scoreCard.setScaleY(0.55f);
            } else {
                scoreCard.setScaleX(0.45f);
                scoreCard.setScaleY(0.45f);
            }
            scoreCard.setVisibility(View.VISIBLE);
        } else if (shareType == SHARE_CARD_NUM) {
            Bundle bundle = getIntent().getExtras();
            ((ImageView) numCard.findViewById(R.id.qr)).setImageBitmap(qrBitmap);
            ((TextView) numCard.findViewById(R.id.num)).setText("本次挑战共答对"+bundle.getInt("num", 0)+"题获得");
            ((TextView) numCard.findViewById(R.id.score)).setText(String.valueOf(bundle.getInt("see", 0)));
            if (largeScreen) {
                numCard.setScaleX(0.55f);
                numCard.setScaleY(0.55f);
            } else {
                numCard.setScaleX(0.45f);
                numCard.setScaleY(0.45f);
            }
            numCard.setVisibility(View.VISIBLE);
        }

        shareContent = getIntent().getIntExtra("shareContent", 0);

        weixinLayout = (LinearLayout) findViewById(R.id.weixin_layout);
        friendLayout = (LinearLayout) findViewById(R.id.friend_layout);
        qqLayout = (LinearLayout) findViewById(R.id.qq_layout);
        qzoneLayout = (LinearLayout) findViewById(R.id.qzone_layout);
        weiboLayout = (LinearLayout) findViewById(R.id.weibo_layout);
        reportLayout = (LinearLayout) findViewById(R.id.report_layout);
        cancelButton = (TextView) findViewById(R.id.cancel);

        weixinLayout.setOnClickListener(this);
        friendLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        qzoneLayout.setOnClickListener(this);
        weiboLayout.setOnClickListener(this);
        reportLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Takes the snapshot from the card that shareType selected; the card must have been laid
        // out for the cache to hold a bitmap.
        if (shareType == SHARE_CARD_PROFILE) {
            cardBitmap = profileCard.getDrawingCache();
        } else if (shareType == SHARE_CARD_SCORE) {
            cardBitmap = scoreCard.getDrawingCache();
        } else if (shareType == SHARE_CARD_NUM) {
            cardBitmap = numCard.getDrawingCache();
        }

        // The UMImage is built before the switch, so it exists even for cancel or when cardBitmap
        // is null.
        UMImage image = new UMImage(ShareReLiveActivity.this, cardBitmap);
        switch (id) {
            case R.id.cancel:
                finish();
                break;
            case R.id.weixin_layout:
                // With no snapshot yet the click returns early and leaves the flag unset, so the
                // same platform can be tried again later.
                if (cardBitmap == null) {
                    ToastUtils.postToast("下载中，请稍等！");
                    return;
                }
                if (!weixinShared) {
                    weixinShared = true;
                    // Only the WEIXIN share uses the QUALITY compress style.
                    image.compressStyle = UMImage.CompressStyle.QUALITY;
                    new ShareAction(ShareReLiveActivity.this)
                            .withMedia(image)
                            .setPlatform(SHARE_MEDIA.WEIXIN)
                            .setCallback(shareListener)
                            .share();
                }
                break;
            case R.id.friend_layout:
                if (cardBitmap == null) {
                    ToastUtils.postToast("下载中，请稍等！");
                    return;
                }
                if (!friendShared) {
                    friendShared = true;
                    new ShareAction(ShareReLiveActivity.this)
                            .withMedia(image)
                            .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                            .setCallback(shareListener)
                            .share();
                }
                break;
            case R.id.qq_layout:
                if (cardBitmap == null) {
                    ToastUtils.postToast("下载中，请稍等！");
                    return;
                }
                if (!qqShared) {
                    qqShared = true;
                    new ShareAction(ShareReLiveActivity.this)
                            .withMedia(image)
                            .setPlatform(SHARE_MEDIA.QQ)
                            .setCallback(shareListener)
                            .share();
                }
                break;
            case R.id.qzone_layout:
                if (cardBitmap == null) {
                    ToastUtils.postToast("下载中，请稍等！");
                    return;
                }
                if (!qzoneShared) {
                    qzoneShared = true;
                    new ShareAction(ShareReLiveActivity.this)
                            .withMedia(image)
                            .setPlatform(SHARE_MEDIA.QZONE)
                            .setCallback(shareListener)
                            .share();
                }
                break;
            case R.id.weibo_layout:
                if (cardBitmap == null) {
                    ToastUtils.postToast("下载中，请稍等！");
                    return;
                }
                if (!weiboShared) {
                    weiboShared = true;
                    new ShareAction(ShareReLiveActivity.this)
                            .withMedia(image)
                            .setPlatform(SHARE_MEDIA.SINA)
                            .setCallback(shareListener)
                            .share();
                }
                break;
        }
    }

    /**
     * Success and cancel both report RESULT_OK to the caller before closing, so the caller cannot
     * tell them apart. onError only logs and keeps the screen open, but that platform's flag is
     * already set, so it cannot be shared again here.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            LogUtil2.debug(TAG, "start-platform:" + share_media.getName());
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            LogUtil2.debug(TAG, "result-platform:" + share_media.getName());
            ShareReLiveActivity.this.setResult(RESULT_OK);
            ShareReLiveActivity.this.finish();
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            LogUtil2.debug(TAG, "onerror-platform:" + share_media.getName());
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            LogUtil2.debug(TAG, "oncancel-platform:" + share_media.getName());
            ShareReLiveActivity.this.setResult(RESULT_OK);
            ShareReLiveActivity.this.finish();
        }
    };

    /**
     * Sends a GET request, the Request.Builder default, to the SHARE_RECORD URL with user_id
     * appended. The parameter begins with "&", so the base URL is expected to carry a query string
     * already. Both failure and response are ignored.
     */
    private void postShareRecord() {
        OkHttpClient okHttpClient = TrustedHttpClients.getClient(this);
        Request.Builder requestBuilder = new Request.Builder();
        String url = ApiUrls.getUrl(ApiUrls.SHARE_RECORD);
        String param = "&user_id=" + UserManager.getInstance().getUserInfo().getUser_id();
        url += param;
        LogUtil2.debug(TAG, url);
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Platform clients return through activity results, and UMShareAPI needs them to deliver
        // shareListener callbacks.
        UMShareAPI.get(ShareReLiveActivity.this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the bitmap shared through BitmapUtil when this screen goes away, so a later share
        // screen needs a freshly cached one.
        if (BitmapUtil.getCachedBitmap() != null) {
            BitmapUtil.recycleCachedBitmap();
        }
    }

    @Override
    public void finish() {
        // Every exit path, including cancel and shareListener, goes through here, so the theme's
        // close animation read in onCreate is applied each time.
        super.finish();
        overridePendingTransition(windowEnterAnim, windowExitAnim);
    }
}
