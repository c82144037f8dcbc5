/*
 * Turns two FightingResult objects from the fragment arguments into a head-to-head result screen
 * with avatars, names, total scores, a winner badge, one row per round and a QR code. initData
 * puts the client on the left when its id matches the logged-in user, and otherwise puts the host
 * there. bindResultViews then fills the small avatars and round rows in that same left and right
 * order. Each win or loss of the left side is reported to the hosting FriendFightingActivity, and
 * a left-side comeback win in round five adds an animated kill badge. The buttons close, replay,
 * share or save a snapshot, and a ten-minute timer changes what replay does.
 */
package com.priratra.mozhao.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.priratra.mozhao.R;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.activity.FriendFightingActivity;
import com.priratra.mozhao.activity.ShareForDouyinActivity;
import com.priratra.mozhao.bean.FightingResult;
import com.priratra.mozhao.util.AndroidUtil;
import com.priratra.mozhao.util.BitmapUtil;
import com.priratra.mozhao.util.DeviceUtil;
import com.priratra.mozhao.util.FileUtils;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.QrCodeUtil;
import com.priratra.mozhao.widgets.CoverFightingKillView;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The fragment is its own click listener, so the close, again, save and share views wired in
 * initData all go through onClick.
 */
public class FriendFightingResultFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "FriendFightingResultFragment";

    private ImageView closeButton;

    private RelativeLayout rootLayout;

    private RelativeLayout snapLayout;

    private CircleImageView leftAvatar;

    private CircleImageView leftSmallAvatar;

    private CircleImageView rightAvatar;

    private CircleImageView rightSmallAvatar;

    private TextView leftName;

    private TextView leftScore;

    private TextView rightName;

    private TextView rightScore;

    private RelativeLayout leftLayout;

    private RelativeLayout rightLayout;

    private ImageView leftWinIndicator;

    private ImageView rightWinIndicator;

    private ImageView leftKill;

    private ImageView rightKill;

    private LinearLayout resultRankLayout;

    private ImageView qrcodeView;

    private RelativeLayout againLayout;

    private RelativeLayout saveLayout;

    private RelativeLayout shareLayout;

    /**
     * Handles the again button; it may stay null, and then that button does nothing until the
     * ten-minute timer has set canFinish.
     */
    private ResultListener resultListener;

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * onClick always calls this with 0 and a null Bundle, so implementations must cope with a
     * missing bundle.
     */
    public interface ResultListener {
        void onReplay(int replayTimes, Bundle bundle);
    }

    /**
     * Both come from the arguments; if either is absent, the whole result block in initData is
     * skipped and only the close timer is armed.
     */
    private FightingResult hostResult;
    private FightingResult clientResult;
    private boolean isMember;
    /**
     * One 500 ms scale from 3x down to 1x around the view's own centre, shared by both win badges;
     * each initData run starts it on at most one of them.
     */
    private ScaleAnimation enterAnimation;

    /**
     * 作用:点击“再来一次”时是否直接关闭页面
     * 默认为否，10分钟后置为true。
     */
    private boolean canFinish;
    /**
     * A no-argument Handler binds to the Looper of the thread that creates the fragment, so
     * enableCloseRunnable runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * 作用:打开可关闭开关
     */
    private Runnable enableCloseRunnable = new Runnable() {
        @Override
        public void run() {
            canFinish = true;
        }
    };

    /**
     * initData reads getArguments(), so a fragment created without going through this factory
     * would fail on those reads.
     */
    public static FriendFightingResultFragment newInstance(Bundle bundle) {
        FriendFightingResultFragment fragment = new FriendFightingResultFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_friend_fighting_result_layout;
    }

    /**
     * Binds the views, reads both results, picks which player goes left, styles winner and loser,
     * tells the activity the outcome, then fills the QR code and round rows.
     */
    @Override
    protected void initData(Bundle arguments) {
        rootLayout = (RelativeLayout) findView(R.id.rl);
        closeButton = (ImageView) findView(R.id.close);
        snapLayout = (RelativeLayout) findView(R.id.snap);
        leftAvatar = (CircleImageView) findView(R.id.left_avatar);
        leftSmallAvatar = (CircleImageView) findView(R.id.left_small_avatar);
        rightAvatar = (CircleImageView) findView(R.id.right_avatar);
        rightSmallAvatar = (CircleImageView) findView(R.id.right_small_avatar);
        leftName = (TextView) findView(R.id.left_name);
        leftScore = (TextView) findView(R.id.left_score);
        rightName = (TextView) findView(R.id.right_name);
        rightScore = (TextView) findView(R.id.right_score);
        leftLayout = (RelativeLayout) findView(R.id.left_layout);
        rightLayout = (RelativeLayout) findView(R.id.right_layout);
        leftWinIndicator = (ImageView) findView(R.id.left_win_indicator);
        rightWinIndicator = (ImageView) findView(R.id.right_win_indicator);
        leftKill = (ImageView) findView(R.id.left_kill);
        rightKill = (ImageView) findView(R.id.right_kill);
        resultRankLayout = (LinearLayout) findView(R.id.result_rank_layout);
        qrcodeView = (ImageView) findView(R.id.qrcode);
        againLayout = (RelativeLayout) findView(R.id.again_layout);
        saveLayout = (RelativeLayout) findView(R.id.save_layout);
        shareLayout = (RelativeLayout) findView(R.id.share_layout);
        closeButton.setOnClickListener(this);
        againLayout.setOnClickListener(this);
        saveLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        // Compact mode keeps the layout's font; otherwise both big scores use the shared typeface.
        if (!DeviceUtil.isCompactMode()) {
            leftScore.setTypeface(typeface);
            rightScore.setTypeface(typeface);
        }

        Bundle bundle = getArguments();
        // isMember falls back to false when the key is missing.
        isMember = bundle.getBoolean("isMember", false);
        // The containsKey guards leave a missing result as null, and the null check before the
        // result block relies on that.
        if (bundle.containsKey("host")) {
            hostResult = (FightingResult) bundle.getSerializable("host");
        }

        if (bundle.containsKey("client")) {
            clientResult = (FightingResult) bundle.getSerializable("client");
        }

        // Scales from 3x to 1x on both axes, with the pivot at half the width and half the height
        // of the animated view.
        enterAnimation = new ScaleAnimation(3, 1, 3, 1, Animation.RELATIVE_TO_SELF,0.5f,
                Animation.RELATIVE_TO_SELF,0.5f);
        enterAnimation.setDuration(500);

        // Both results are required; the scoreList reads below also assume each player has at
        // least five entries, indexes 0 to 4.
        if (hostResult != null && clientResult != null) {
            boolean clientIsSelf = false;
            // When the ids match, the current user is the client and sits on the left, with the
            // host on the right.
            if (clientResult.user_id == UserManager.getInstance().getUser().getUser_id()) {
                clientIsSelf = true;
            }

            if (clientIsSelf) {
                // A null or empty avatar URL falls back to the bundled default avatar; an empty
                // nickname leaves whatever text the layout already shows.
                if (!TextUtils.isEmpty(clientResult.avatar)) {
                    Glide.with(getActivity()).load(clientResult.avatar).into(leftAvatar);
                } else {
                    leftAvatar.setImageResource(R.drawable.icon_default_avatar);
                }

                if (!TextUtils.isEmpty(clientResult.nickname)) {
                    leftName.setText(clientResult.nickname);
                }
                leftScore.setText(String.valueOf(clientResult.total_score));
                if (!TextUtils.isEmpty(hostResult.avatar)) {
                    Glide.with(getActivity()).load(hostResult.avatar).into(rightAvatar);
                } else {
                    rightAvatar.setImageResource(R.drawable.icon_default_avatar);
                }
                if (!TextUtils.isEmpty(hostResult.nickname)) {
                    rightName.setText(hostResult.nickname);
                }
                rightScore.setText(String.valueOf(hostResult.total_score));

                // The left side wins on total score. Its badge shows and animates, the winner
                // column gets weight 31 against the loser's 44, and the winner's score is drawn
                // larger: 80 vs 56 sp, or 46 vs 40 sp in compact mode.
                if (clientResult.total_score > hostResult.total_score) {
                    leftWinIndicator.setVisibility(View.VISIBLE);
                    rightWinIndicator.setVisibility(View.GONE);
                    ((LinearLayout.LayoutParams) leftLayout.getLayoutParams()).weight = 31;
                    ((LinearLayout.LayoutParams) rightLayout.getLayoutParams()).weight = 44;
                    leftWinIndicator.startAnimation(enterAnimation);
                    if (!DeviceUtil.isCompactMode()) {
                        leftScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 80);
                        rightScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 56);
                    } else {
                        leftScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 46);
                        rightScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
                    }

                    // A kill is a win where the winner trailed after the first four rounds and
                    // then outscored the loser in round five. Example: totals 90 vs 80, first-four
                    // sums 40 vs 80, round five 50 vs 0; 40 < 80 and 50 > 0, so the kill path
                    // runs. With round five at 0 vs 0 it would be a plain onWin.
                    if (clientResult.scoreList[0] + clientResult.scoreList[1] + clientResult.scoreList[2] + clientResult.scoreList[3] <
                            (hostResult.scoreList[0] + hostResult.scoreList[1] + hostResult.scoreList[2] + hostResult.scoreList[3])) {
                        if (clientResult.scoreList[4] > hostResult.scoreList[4]) {
                            // The animated badge is placed over the left column, so the left small
                            // avatar and the left kill image are passed in.
                            showKillEffect(leftSmallAvatar, leftKill);
                            // The full-screen cover removes itself from
                            // rootLayout when its listener reports it has finished.
                            final CoverFightingKillView killView = new CoverFightingKillView(getActivity());
                            rootLayout.addView(killView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                            killView.setCoverFightingKillViewListener(new CoverFightingKillView.OnKillFinishListener() {
                                @Override
                                public void onFinished() {
                                    rootLayout.removeView(killView);
                                }
                            });
                            ((FriendFightingActivity)getActivity()).onKillWin();
                        } else {
                            ((FriendFightingActivity)getActivity()).onWin();
                        }
                    } else {
                        ((FriendFightingActivity)getActivity()).onWin();
                    }
                } else if (clientResult.total_score < hostResult.total_score) {
                    leftWinIndicator.setVisibility(View.GONE);
                    rightWinIndicator.setVisibility(View.VISIBLE);
                    ((LinearLayout.LayoutParams) leftLayout.getLayoutParams()).weight = 44;
                    ((LinearLayout.LayoutParams) rightLayout.getLayoutParams()).weight = 31;
                    rightWinIndicator.startAnimation(enterAnimation);
                    if (!DeviceUtil.isCompactMode()) {
                        leftScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 56);
                        rightScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 80);
                    } else {
                        leftScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
                        rightScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 46);
                    }
                    ((FriendFightingActivity)getActivity()).onLose();
                    //right win
                    if (hostResult.scoreList[0] + hostResult.scoreList[1] + hostResult.scoreList[2] + hostResult.scoreList[3] <
                            (clientResult.scoreList[0] + clientResult.scoreList[1] + clientResult.scoreList[2] + clientResult.scoreList[3])) {
                        // This is reached only when the right side also trailed after four rounds.
                        // A right-side kill just reveals the static rightKill image, with no
                        // animated badge, no cover and no extra activity callback.
                        if (hostResult.scoreList[4] > clientResult.scoreList[4]) {
                            rightKill.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // On equal totals neither badge shows, nothing animates, both columns get
                    // weight 1, both scores use the same size (60 sp, or 42 sp in compact mode),
                    // and the activity gets no callback.
                    leftWinIndicator.setVisibility(View.GONE);
                    rightWinIndicator.setVisibility(View.GONE);
                    ((LinearLayout.LayoutParams) leftLayout.getLayoutParams()).weight = 1;
                    ((LinearLayout.LayoutParams) rightLayout.getLayoutParams()).weight = 1;
                    if (!DeviceUtil.isCompactMode()) {
                        leftScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
                        rightScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
                    } else {
                        leftScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 42);
                        rightScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 42);
                    }
                }
            } else {
                // The user is not the client, so the host goes left and the client goes right.
                // Every comparison below repeats the branch above with the roles swapped.
                if (!TextUtils.isEmpty(hostResult.avatar)) {
                    Glide.with(getActivity()).load(hostResult.avatar).into(leftAvatar);
                } else {
                    leftAvatar.setImageResource(R.drawable.icon_default_avatar);
                }

                if (!TextUtils.isEmpty(hostResult.nickname)) {
                    leftName.setText(hostResult.nickname);
                }
                leftScore.setText(String.valueOf(hostResult.total_score));
                if (!TextUtils.isEmpty(clientResult.avatar)) {
                    Glide.with(getActivity()).load(clientResult.avatar).into(rightAvatar);
                } else {
                    rightAvatar.setImageResource(R.drawable.icon_default_avatar);
                }
                if (!TextUtils.isEmpty(clientResult.nickname)) {
                    rightName.setText(clientResult.nickname);
                }
                rightScore.setText(String.valueOf(clientResult.total_score));

                if (hostResult.total_score > clientResult.total_score) {
                    leftWinIndicator.setVisibility(View.VISIBLE);
                    rightWinIndicator.setVisibility(View.GONE);
                    ((LinearLayout.LayoutParams) leftLayout.getLayoutParams()).weight = 31;
                    ((LinearLayout.LayoutParams) rightLayout.getLayoutParams()).weight = 44;
                    leftWinIndicator.startAnimation(enterAnimation);
                    if (!DeviceUtil.isCompactMode()) {
                        leftScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 80);
                        rightScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 56);
                    } else {
                        leftScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 46);
                        rightScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
                    }

                    // The same round-five kill rule as above, applied with the host as the
                    // left-side winner.
                    if (hostResult.scoreList[0] + hostResult.scoreList[1] + hostResult.scoreList[2] + hostResult.scoreList[3] <
                            (clientResult.scoreList[0] + clientResult.scoreList[1] + clientResult.scoreList[2] + clientResult.scoreList[3])) {
                        if (hostResult.scoreList[4] > clientResult.scoreList[4]) {
                            showKillEffect(leftSmallAvatar, leftKill);
                            final CoverFightingKillView killView = new CoverFightingKillView(getActivity());
                            rootLayout.addView(killView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                            killView.setCoverFightingKillViewListener(new CoverFightingKillView.OnKillFinishListener() {
                                @Override
                                public void onFinished() {
                                    rootLayout.removeView(killView);
                                }
                            });
                            ((FriendFightingActivity)getActivity()).onKillWin();
                        } else {
                            ((FriendFightingActivity)getActivity()).onWin();
                        }
                    } else {
                        ((FriendFightingActivity)getActivity()).onWin();
                    }
                } else if (hostResult.total_score < clientResult.total_score) {
                    leftWinIndicator.setVisibility(View.GONE);
                    rightWinIndicator.setVisibility(View.VISIBLE);
                    ((LinearLayout.LayoutParams) leftLayout.getLayoutParams()).weight = 44;
                    ((LinearLayout.LayoutParams) rightLayout.getLayoutParams()).weight = 31;
                    rightWinIndicator.startAnimation(enterAnimation);
                    if (!DeviceUtil.isCompactMode()) {
                        leftScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 56);
                        rightScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 80);
                    } else {
                        leftScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
                        rightScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 46);
                    }
                    ((FriendFightingActivity)getActivity()).onLose();
                    //right win
                    if (clientResult.scoreList[0] + clientResult.scoreList[1] + clientResult.scoreList[2] + clientResult.scoreList[3] <
                            (hostResult.scoreList[0] + hostResult.scoreList[1] + hostResult.scoreList[2] + hostResult.scoreList[3])) {
                        if (clientResult.scoreList[4] > hostResult.scoreList[4]) {
                            rightKill.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    leftWinIndicator.setVisibility(View.GONE);
                    rightWinIndicator.setVisibility(View.GONE);
                    ((LinearLayout.LayoutParams) leftLayout.getLayoutParams()).weight = 1;
                    ((LinearLayout.LayoutParams) rightLayout.getLayoutParams()).weight = 1;
                    if (!DeviceUtil.isCompactMode()) {
                        leftScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
                        rightScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
                    } else {
                        leftScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 42);
                        rightScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 42);
                    }
                }
            }

            // The QR code on the card uses the same size, centre logo and 0.3f ratio as the one
            // built into the share and save snapshots.
            String shareUrl = "https://www.share-app.example/";
            Bitmap qrcodeBitmap = QrCodeUtil.createQrCodeWithCenterImage(shareUrl, AndroidUtil.dipToPx(getActivity(), 50),
                    BitmapFactory.decodeResource(getResources(), R.drawable.icon_logo), 0.3f);
            qrcodeView.setImageBitmap(qrcodeBitmap);
            // Repeats the id comparison that set clientIsSelf, so the small avatars and round rows
            // follow the header's left and right order.
            boolean isSelf = false;
            if (clientResult.user_id == UserManager.getInstance().getUser().getUser_id()) {
                isSelf = true;
            }
            bindResultViews(isSelf);

        }

        // This is posted even when a result is missing. 10 * 60 * 1000 = 600000 ms, or ten
        // minutes, after which the again button finishes the activity instead of asking for a
        // replay.
        handler.postDelayed(enableCloseRunnable, 10 * 60 * 1000);
    }

    /**
     * 作用:执行用户击杀时的动画
     * @param avatarView 未使用
     * @param target
     */
    private void showKillEffect(View avatarView,  final ImageView target) {
        // Adds a temporary kill badge to rootLayout, scales it up and back down, then swaps it for
        // the target image.
        final ImageView killImage = new ImageView(getActivity());
        killImage.setBackgroundResource(R.drawable.icon_fighting_kill);
        killImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // The badge is 36 by 16 dp before scaling.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(AndroidUtil.dipToPx(getActivity(),
                        36), AndroidUtil.dipToPx(getActivity(), 16));

        // 按布局尺寸估算击杀图标的位置
        int x = AndroidUtil.dipToPx(getActivity(), 10)
                + (AndroidUtil.getScreenWidth(getActivity()) - AndroidUtil.dipToPx(getActivity(), 20)) * 2 / 5
                + AndroidUtil.dipToPx(getActivity(), 22) + 2;

        // x adds a 10 dp margin, two fifths of the screen width less 20 dp, a 22 dp offset and 2
        // px. Example with dipToPx(10)=30, dipToPx(20)=60, dipToPx(22)=66 and a 1080 px screen: 30
        // + 1020*2/5 (integer 408) + 66 + 2 = 506. y is 272 dp plus the status bar height. Both
        // are fixed estimates, so changes to the card layout need matching changes here.
        int y = AndroidUtil.dipToPx(getActivity(), 272) + AndroidUtil.getStatusBarHeight();
        LogUtil2.debug(TAG, "x:" + x + "---y:" + y);
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        // The margins are measured from rootLayout's top-left corner, and the badge stays a child
        // of rootLayout until the animation ends.
        rootLayout.addView(killImage, layoutParams);

        // All four animators play together. The grow pair runs from 0 to 300 ms up to 5x, and the
        // shrink pair waits 1000 ms, then runs from 1000 to 1300 ms back to 1x, so the badge holds
        // at 5x for about 700 ms.
        ObjectAnimator animator11 = ObjectAnimator.ofFloat(killImage, View.SCALE_X, 1, 5);
        animator11.setDuration(300);
        ObjectAnimator animator12 = ObjectAnimator.ofFloat(killImage, View.SCALE_Y, 1, 5);
        animator12.setDuration(300);
        ObjectAnimator animator21 = ObjectAnimator.ofFloat(killImage, View.SCALE_X, 5, 1);
        animator21.setDuration(300);
        animator21.setStartDelay(1000);
        ObjectAnimator animator22 = ObjectAnimator.ofFloat(killImage, View.SCALE_Y, 5, 1);
        animator22.setDuration(300);
        animator22.setStartDelay(1000);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animator11, animator12, animator21, animator22);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The target image stays hidden while the badge plays, so only one kill image is
                // visible at a time.
                target.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The temporary badge is removed before target is shown, which leaves only the
                // static kill image in place.
                rootLayout.removeView(killImage);
                target.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    /**
     * 作用:将对战结果集合插入到界面上
     * @param clientIsSelf 当前用户是否为客户端一方（显示在左边）
     */
    private void bindResultViews(boolean clientIsSelf) {
        // The small avatars follow the header's left and right rule, with the default avatar for
        // empty URLs.
        if (clientIsSelf) {
            if (!TextUtils.isEmpty(clientResult.avatar)) {
                Glide.with(getActivity()).load(clientResult.avatar).into(leftSmallAvatar);
            } else {
                leftSmallAvatar.setImageResource(R.drawable.icon_default_avatar);
            }
            if (!TextUtils.isEmpty(hostResult.avatar)) {
                Glide.with(getActivity()).load(hostResult.avatar).into(rightSmallAvatar);
            } else {
                rightSmallAvatar.setImageResource(R.drawable.icon_default_avatar);
            }

        } else {
            if (!TextUtils.isEmpty(hostResult.avatar)) {
                Glide.with(getActivity()).load(hostResult.avatar).into(leftSmallAvatar);
            } else {
                leftSmallAvatar.setImageResource(R.drawable.icon_default_avatar);
            }
            if (!TextUtils.isEmpty(clientResult.avatar)) {
                Glide.with(getActivity()).load(clientResult.avatar).into(rightSmallAvatar);
            } else {
                rightSmallAvatar.setImageResource(R.drawable.icon_default_avatar);
            }

        }

        // There is one row per entry of hostResult.scoreList, and the client list is read with the
        // same index, so it must be at least as long.
        for (int i = 0; i < hostResult.scoreList.length; i++) {
            View view = View.inflate(getActivity(), R.layout.item_fight_result_layout, null);
            TextView indexTV = view.findViewById(R.id.index);
            TextView score1TV = view.findViewById(R.id.score_1);
            TextView score2TV = view.findViewById(R.id.score_2);
            // Even rows use 0xFF302697, odd rows use 0xFF291B87, and the last row gets the tail
            // drawable only when its index is even. With five rounds, rows 0 and 2 get the first
            // colour, rows 1 and 3 the second, and row 4 the tail. With four rounds, no row gets
            // the tail.
            if (i % 2 == 0) {//even
                if (i == hostResult.scoreList.length - 1) {
                    view.setBackgroundResource(R.drawable.bg_fighting_result_tail);
                } else {
                    view.setBackgroundColor(0xFF302697);
                }
            } else {
                view.setBackgroundColor(0xFF291B87);
            }

            // Compact mode keeps the layout's font but shrinks the row text to 14 sp.
            if (!DeviceUtil.isCompactMode()) {
                indexTV.setTypeface(typeface);
                score1TV.setTypeface(typeface);
                score2TV.setTypeface(typeface);
            } else {
                indexTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                score1TV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                score2TV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
            // Labels count from 1, so index 0 shows No.1.
            indexTV.setText("No." + (i + 1));
            // score_1 always holds the left-hand player's score, matching the header. The higher
            // score of the pair is tinted 0xFFF9DA62 and the other opaque white, and a tie leaves
            // both white. Both colours are set in every branch.
            if (clientIsSelf) {
                score1TV.setText(String.valueOf(clientResult.scoreList[i]));
                score2TV.setText(String.valueOf(hostResult.scoreList[i]));

                if (clientResult.scoreList[i] > hostResult.scoreList[i]) {
                    score1TV.setTextColor(0xFFF9DA62);
                    score2TV.setTextColor(0xFFFFFFFF);
                } else if (clientResult.scoreList[i] < hostResult.scoreList[i]) {
                    score2TV.setTextColor(0xFFF9DA62);
                    score1TV.setTextColor(0xFFFFFFFF);
                } else {
                    score1TV.setTextColor(0xFFFFFFFF);
                    score2TV.setTextColor(0xFFFFFFFF);
                }
            } else {
                score1TV.setText(String.valueOf(hostResult.scoreList[i]));
                score2TV.setText(String.valueOf(clientResult.scoreList[i]));

                if (hostResult.scoreList[i] > clientResult.scoreList[i]) {
                    score1TV.setTextColor(0xFFF9DA62);
                    score2TV.setTextColor(0xFFFFFFFF);
                } else if (hostResult.scoreList[i] < clientResult.scoreList[i]) {
                    score2TV.setTextColor(0xFFF9DA62);
                    score1TV.setTextColor(0xFFFFFFFF);
                } else {
                    score1TV.setTextColor(0xFFFFFFFF);
                    score2TV.setTextColor(0xFFFFFFFF);
                }
            }

            // Rows are appended rather than replaced, so each call to this method adds another
            // full set; initData calls it once.
            resultRankLayout.addView(view);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending ten-minute runnable so it does not run after the fragment is
        // destroyed.
        handler.removeCallbacks(enableCloseRunnable);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Enabled on every click so that the share and save branches can read snapLayout through
        // getDrawingCache.
        snapLayout.setDrawingCacheEnabled(true);
        if (id == R.id.close) {
            getActivity().finish();
        } else if (id == R.id.again_layout) {//再来一次
            // Before the timer fires, this asks resultListener for a replay with (0, null). After
            // the timer fires, it finishes the activity.
            if (canFinish) {
                getActivity().finish();
            } else {
                if (resultListener != null) {
                    resultListener.onReplay(0, null);
                }
            }
        } else if (id == R.id.share_layout) {
            //获取结果界面的快照
            Intent intent = new Intent();
            // The snapshot, with a footer banner holding the QR code, is stored through
            // BitmapUtil.setCachedBitmap because the Intent carries no extras. It is stored before
            // the share activity starts.
            BitmapUtil.setCachedBitmap(BitmapUtil.addFooterBanner(getActivity(), snapLayout.getDrawingCache(),
                    QrCodeUtil.createQrCodeWithCenterImage("https://www.share-app.example/", AndroidUtil.dipToPx(getActivity(), 50),
                            BitmapFactory.decodeResource(getResources(), R.drawable.icon_logo), 0.3f)));
            intent.setClass(getActivity(), ShareForDouyinActivity.class);
            startActivity(intent);
        } else if (id == R.id.save_layout) {
            // Builds the same composed snapshot as share, then writes it out through
            // FileUtils.saveBitmap instead of handing it to another screen.
            Bitmap bitmap = BitmapUtil.addFooterBanner(getActivity(), snapLayout.getDrawingCache(),
                    QrCodeUtil.createQrCodeWithCenterImage("https://www.share-app.example/", AndroidUtil.dipToPx(getActivity(), 50),
                            BitmapFactory.decodeResource(getResources(), R.drawable.icon_logo), 0.3f));
            FileUtils.saveBitmap(getActivity(), bitmap);
        }
    }

}
