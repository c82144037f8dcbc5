/*
 * Shows the result of a video red-packet question in a centred dialog, using a
 * VideoRedpacketInfo.Reward passed under "info" through newInstance. initView picks one of three
 * text states: already answered, answered right (with or without money left), or answered wrong.
 * It also wires the close, share and publish buttons to onClick. The share button dismisses the
 * dialog and then calls into the hosting VideoRedpacketActivity, so the dialog has to be shown
 * from that activity.
 */
package com.priratra.mozhao.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratra.mozhao.R;
import com.priratra.mozhao.activity.VideoRedpacketActivity;
import com.priratra.mozhao.bean.VideoRedpacketInfo;
import com.priratra.mozhao.util.ToastUtils;
import com.priratra.mozhao.util.Utils;

public class RedpacketResultDialog extends BaseBottomDialog implements View.OnClickListener {

    private static final String TAG = "RedpacketResultDialog";
    private ImageView closeView;
    private TextView titleView;
    private LinearLayout state1Layout;
    private TextView hint11View;
    private TextView hint12View;
    private TextView hint13View;
    private LinearLayout state2Layout;
    private TextView hint21View;
    private TextView shareView;
    private TextView publishView;
    /**
     * Deserialized from the "info" argument in initView; every branch that picks the result text
     * reads it.
     */
    private VideoRedpacketInfo.Reward reward;

    /**
     * The args must carry a Serializable VideoRedpacketInfo.Reward under "info", because initView
     * reads it unconditionally.
     */
    public static RedpacketResultDialog newInstance(Bundle args) {
        RedpacketResultDialog fragment = new RedpacketResultDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void setWindowStyle(Dialog dialog) {
        Window window = dialog.getWindow();
        // Only touch-outside cancelling is turned off here; the close button dismisses the dialog
        // through onClick.
        dialog.setCanceledOnTouchOutside(false);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // Width is the first value of the screen-size pair rounded to whole pixels, so the window
        // spans the screen; height wraps the layout.
        lp.width = Math.round(Utils.getScreenSize().first);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.dimAmount = 0.5f;
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        reward = (VideoRedpacketInfo.Reward) getArguments().getSerializable("info");
        closeView = findView(R.id.close);
        titleView = findView(R.id.title);
        state1Layout = findView(R.id.state_1_layout);
        hint11View = findView(R.id.hint1_1);
        hint12View = findView(R.id.hint1_2);
        hint13View = findView(R.id.hint1_3);
        state2Layout = findView(R.id.state_2_layout);
        hint21View = findView(R.id.hint2_1);
        shareView = findView(R.id.share);
        publishView = findView(R.id.publish);

        // The repeat check runs first, so a repeated attempt shows the invite text even when right
        // is also true.
        if(reward.is_repeat > 0) {      //已经答过
            hint11View.setText("你已经答过该题");
            hint12View.setText("快邀请好友");
            hint13View.setText("一起来抢红包");
        }
        else if(reward.right){     //答对
            // A right answer shows the money layout only when get_money is positive; zero or less
            // keeps the first-state layout with the "packet already emptied" text.
            if(reward.get_money > 0) {
                state2Layout.setVisibility(View.VISIBLE);
                titleView.setText("恭喜你获得现金红包");
                hint21View.setText(String.valueOf(reward.get_money));
            } else {
                hint11View.setText("红包已被领完");
                hint12View.setText("记得下次手一定要快哦");
            }
        } else {            //答错
            titleView.setText("");
            hint11View.setText("太可惜了，仅差一点");
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // The amount shown is random and does not come from reward. For example, Math.random()
            // = 0.4271 gives "0.4271", which is cut to its first three characters "0.4" and shown
            // as " 0.4元 ".
            String random = String.valueOf(Math.random());
            String s = (random.length() > 3 ? random.substring(0, 3) : random);
            String msg = " " + s + "元 ";
            SpannableString valueSpan = new SpannableString(msg);
            // The span covers the whole padded amount, spaces included, and is exclusive at both
            // ends, so the "红包" text appended after it stays uncoloured.
            valueSpan.setSpan(new ForegroundColorSpan(0xFFFEE0AA), 0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append("可赢得");
            builder.append(valueSpan);
            builder.append("红包");
            hint12View.setText(builder);
            hint13View.setText("再接再厉");
        }

        closeView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        publishView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Publish only posts a toast and leaves the dialog open.
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;

            case R.id.share: {
                // The dismiss happens before the activity is asked for its share dialog; the cast
                // requires the host activity to be a VideoRedpacketActivity.
                dismiss();
                ((VideoRedpacketActivity)getActivity()).showShareDialog();
                break;
            }

            case R.id.publish:
                ToastUtils.postToast("敬请期待！");
                break;
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.dialog_redpacket_result_layout;
    }
}
