/*
 * Shows an end screen for a friend match that can no longer be joined, with one button that opens
 * role selection for a new match and one that closes the screen.
 */
package com.priratra.mozhao.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.priratra.mozhao.R;
import com.priratra.mozhao.activity.FightingRoleSelectActivity;

public class FriendFightingErrorFragment extends BaseFragment implements View.OnClickListener{
    private static final String TAG = FriendFightingErrorFragment.class.getSimpleName();
    private TextView hint;
    private TextView start;
    private TextView home;

    public static final int TYPE_STARTED = 1;
    public static final int TYPE_ENDED = 2;

    private int type;

    /**
     * The type is the only argument; TYPE_STARTED or TYPE_ENDED selects the hint text.
     */
    public static FriendFightingErrorFragment newInstance(int type){
        FriendFightingErrorFragment f = new FriendFightingErrorFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        f.setArguments(args);
        return f;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_friend_fighting_error_layout;
    }

    @Override
    protected void initData(Bundle arguments) {
        hint = (TextView) findView(R.id.hint);
        start = (TextView) findView(R.id.start);
        home = (TextView) findView(R.id.home);
        // Both buttons share onClick, which tells them apart by view id.
        start.setOnClickListener(this);
        home.setOnClickListener(this);

        type = getArguments().getInt("type", 0);

        // TYPE_STARTED reports a match already started; TYPE_ENDED, any other value, and a missing
        // type (which defaults to 0) all report it ended.
        if(type == TYPE_STARTED){
            hint.setText("好友对战已开始");
        }else if(type == TYPE_ENDED){
            hint.setText("好友对战已结束");
        }else{
            hint.setText("好友对战已结束");
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Start opens role selection and finishes this activity, so back does not return here;
        // home only finishes it.
        if(id == R.id.start){
            Intent intent = new Intent();
            intent.setClass(getActivity(), FightingRoleSelectActivity.class);
            startActivity(intent);
            getActivity().finish();
        }else if(id == R.id.home){
            getActivity().finish();
        }
    }
}
