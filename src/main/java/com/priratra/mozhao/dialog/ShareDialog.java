/*
 * Presents five share targets and a cancel view in a bottom sheet. Each target tap reports its
 * code, 1 to 5, to the listener. The dialog then dismisses itself after every click, including
 * cancel. No arguments are read, so the dialog can be created with its default constructor.
 */
package com.priratra.mozhao.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratra.mozhao.R;

public class ShareDialog extends BaseBottomDialog implements View.OnClickListener {

    /**
     * Codes passed to onShareSelected. weixin_layout, friend_layout, qq_layout, qzone_layout and
     * weibo_layout map to 1 to 5 in that order.
     */
    public static final int SHARE_WEIXIN = 1;
    public static final int SHARE_FRIEND = 2;
    public static final int SHARE_QQ = 3;
    public static final int SHARE_QZONE = 4;
    public static final int SHARE_WEIBO = 5;

    private static final String TAG = "ShareDialog";
    private LinearLayout weixinLayout;
    private LinearLayout friendLayout;
    private LinearLayout qqLayout;
    private LinearLayout qzoneLayout;
    private LinearLayout weiboLayout;
    private TextView cancelView;
    /**
     * Optional. When it is null, a target tap just closes the sheet.
     */
    private OnShareSelectedListener listener;

    public interface OnShareSelectedListener {
        void onShareSelected(int type);
    }

    public void setOnShareSelectedListener(OnShareSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_share_layout;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        weixinLayout = (LinearLayout) findView(R.id.weixin_layout);
        friendLayout = (LinearLayout) findView(R.id.friend_layout);
        qqLayout = (LinearLayout) findView(R.id.qq_layout);
        qzoneLayout = (LinearLayout) findView(R.id.qzone_layout);
        weiboLayout = (LinearLayout) findView(R.id.weibo_layout);
        cancelView = (TextView) findView(R.id.cancel);

        weixinLayout.setOnClickListener(this);
        friendLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        qzoneLayout.setOnClickListener(this);
        weiboLayout.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.weixin_layout:
                if (listener != null) {
                    listener.onShareSelected(SHARE_WEIXIN);
                }
                break;
            case R.id.friend_layout:
                if (listener != null) {
                    listener.onShareSelected(SHARE_FRIEND);
                }
                break;
            case R.id.qq_layout:
                if (listener != null) {
                    listener.onShareSelected(SHARE_QQ);
                }
                break;
            case R.id.qzone_layout:
                if (listener != null) {
                    listener.onShareSelected(SHARE_QZONE);
                }
                break;
            case R.id.weibo_layout:
                if (listener != null) {
                    listener.onShareSelected(SHARE_WEIBO);
                }
                break;
        }
        // This runs after the listener returns, so the listener is called while the dialog is
        // still showing.
        dismiss();
    }
}
