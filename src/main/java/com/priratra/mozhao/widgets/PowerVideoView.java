/*
 * Builds a video-feed overlay from the widget_powervideo layout: it binds the child views, wires
 * click handling, loads the same placeholder image into three image views with Glide, and starts
 * two looping animations. Every constructor funnels into initView, which must bind views before
 * setupRotateAnimation reads rotateAvatarLayout, and must build rotateAnimator before
 * startRotation uses it. The rotation animator is shared state that callers control through
 * startRotation and stopRotation. Clicks on the action views are routed to onClick, which answers
 * each one with a short toast chosen by view id.
 */
package com.priratra.mozhao.widgets;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.priratra.mozhao.R;
import com.priratra.mozhao.util.ToastUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class PowerVideoView extends RelativeLayout implements View.OnClickListener {

    private static final String TAG = "PowerVideoView";

    private Context context;
    private LayoutInflater inflater;
    /**
     * Flipped on each primary ACTION_DOWN in onTouchEvent, so it starts false and alternates true,
     * false, true with each new gesture.
     */
    private boolean toggled;

    private ImageView foreground;

    private LinearLayout combineLayout;
    private RelativeLayout combineBg;
    private LinearLayout loveLayout;
    private LinearLayout commentLayout;
    private LinearLayout shareLayout;

    private ImageView combine;
    private ImageView love;
    private ImageView comment;
    private ImageView share;
    private TextView loveCount;
    private TextView commentCount;
    private RelativeLayout rotateAvatarLayout;
    private CircleImageView rotateAvatar;
    private CircleImageView avatar;
    private TextView nickname;
    private TextView brief;
    private TextView explain;
    private ImageView attention;
    private ImageView badge;
    private ObjectAnimator rotateAnimator;
    private ObjectAnimator pulseAnimator;


    public PowerVideoView(Context context) {
        super(context);
        // 初始化布局
        initView(context);
    }

    public PowerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 初始化布局
        initView(context);
    }

    public PowerVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 初始化布局
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the inflated views become children of this layout and the
        // findViewById calls below search them.
        inflater.inflate(R.layout.widget_powervideo, this, true);

        // Each id must exist in the layout; a missing one leaves its field null, and the
        // setOnClickListener or getBackground calls below would then throw.
        foreground = (ImageView) findViewById(R.id.forground);

        combineLayout = (LinearLayout) findViewById(R.id.combine_layout);
        combineBg = (RelativeLayout) findViewById(R.id.combine_bg);
        loveLayout = (LinearLayout) findViewById(R.id.love_layout);
        commentLayout = (LinearLayout) findViewById(R.id.comment_layout);
        shareLayout = (LinearLayout) findViewById(R.id.share_layout);

        combine = (ImageView) findViewById(R.id.combine);
        love = (ImageView) findViewById(R.id.love);
        comment = (ImageView) findViewById(R.id.comment);
        share = (ImageView) findViewById(R.id.share);

        loveCount = (TextView) findViewById(R.id.love_count);
        commentCount = (TextView) findViewById(R.id.comment_count);

        rotateAvatarLayout = (RelativeLayout) findViewById(R.id.rotate_avatar_layout);
        rotateAvatar = (CircleImageView) findViewById(R.id.rotate_avatar);
        avatar = (CircleImageView) findViewById(R.id.avatar);

        nickname = (TextView) findViewById(R.id.nickname);
        attention = (ImageView) findViewById(R.id.attention);
        brief = (TextView) findViewById(R.id.brief);
        explain = (TextView) findViewById(R.id.explain);

        // commentLayout is registered here but has no branch in onClick. Keep the two lists in step
        // when adding a button.
        combineLayout.setOnClickListener(this);
        commentLayout.setOnClickListener(this);
        love.setOnClickListener(this);
        comment.setOnClickListener(this);
        share.setOnClickListener(this);
        rotateAvatarLayout.setOnClickListener(this);
        avatar.setOnClickListener(this);
        attention.setOnClickListener(this);

	    // 设置旋转动画
        setupRotateAnimation();
        // 启动旋转动画
        startRotation();

        // 图片设置
        Glide.with(this).load("http://images.example/avatar/132").into(foreground);
        Glide.with(this).load("http://images.example/avatar/132").into(rotateAvatar);
        Glide.with(this).load("http://images.example/avatar/132").into(avatar);

        // 启动背景帧动画
        AnimationDrawable background = (AnimationDrawable) combineBg.getBackground();
        // The cast requires combine_bg's background to be an animation-list drawable, otherwise
        // ClassCastException; start() begins cycling its frames.
        background.start();

    }

    private void setupRotateAnimation() {
        // Rotating the ring layout rather than the image spins rotateAvatar together with
        // everything else inside that layout.
        rotateAnimator = ObjectAnimator.ofFloat(rotateAvatarLayout, "rotation", 0.0F, 360.0F);
        rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        // One full turn per 5000 ms with a linear interpolator and endless RESTART repeats gives a
        // steady 72 degrees per second with no easing at the seam.
        rotateAnimator.setDuration(5000);
    }

    public void startRotation() {
        // Calling start() while the animator is already running restarts it from 0 degrees, so the
        // ring visibly jumps back.
        rotateAnimator.start();
    }

    public void stopRotation() {
        // cancel() freezes the ring at its current angle; a later startRotation begins again from
        // 0.
        rotateAnimator.cancel();
    }

    /**
     * Each call builds a new AnimatorSet that shrinks combineBg from scale 1.0 to 0.8 on both axes
     * over 2 s and holds it there; a repeat call snaps back to 1.0 first.
     */
    private void  playScaleAnimation() {
        AnimatorSet mAnimatorSet = new AnimatorSet();
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(combineBg,"scaleX",1.0f,0.8f);
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(combineBg,"scaleY",1.0f,0.8f);
        mAnimatorSet.setDuration(2000);
        mAnimatorSet.setInterpolator(new LinearInterpolator());
        mAnimatorSet.play(objectAnimatorX).with(objectAnimatorY);
        mAnimatorSet.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        // ACTION_MASK strips the pointer-index bits, and only the first finger's ACTION_DOWN
        // matches; a second finger produces ACTION_POINTER_DOWN and falls through to super.
        if((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            if(toggled) {
                toggled = false;
            }
            else {
                toggled = true;
            }
            // Consuming the down claims the gesture, so the following MOVE and UP events are
            // delivered to this view and handled by the else branch.
            return true;
        }
        else {
            return super.onTouchEvent(ev);
        }
    }

    @Override
    public void onClick(View v) {
        // Ids are compared in order and at most one toast is shown per click; a view registered
        // without a matching id here is ignored silently.
        if (v.getId() == R.id.combine_layout) {
            ToastUtils.showToast("heti", Toast.LENGTH_SHORT);
        } else if (v.getId() == R.id.love) {
            ToastUtils.showToast("love", Toast.LENGTH_SHORT);
        } else if (v.getId() == R.id.comment) {
            ToastUtils.showToast("comment", Toast.LENGTH_SHORT);
        } else if (v.getId() == R.id.share) {
            ToastUtils.showToast("share", Toast.LENGTH_SHORT);
        } else if (v.getId() == R.id.rotate_avatar_layout) {
            // Fires for taps on the spinning ring; rotate_avatar itself has no listener, so those
            // taps reach the ring layout instead.
            ToastUtils.showToast("rotate", Toast.LENGTH_SHORT);
        } else if (v.getId() == R.id.avatar) {
            ToastUtils.showToast("avatar", Toast.LENGTH_SHORT);
        } else if (v.getId() == R.id.attention) {
            ToastUtils.showToast("attention", Toast.LENGTH_SHORT);
        }
    }
}
