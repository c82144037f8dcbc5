/*
 * Lists ranked users with a 1-based index, nickname and avatar. The signed-in user's row, found by
 * comparing user ids with UserManager, gets a darker background than the others. setUsers replaces
 * the list, and a null list yields zero rows.
 */
package com.priratra.mozhao.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.priratra.mozhao.R;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.bean.RankUserInfo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class RankResultAdapter extends RecyclerView.Adapter {

    private static final String TAG = "RankResultAdapter";

    private Context context;
    /**
     * Caller's list by reference; stays null until setUsers is called.
     */
    private ArrayList<RankUserInfo> users;

    public RankResultAdapter(Context context) {
        this.context = context;
    }

    public void setUsers(ArrayList<RankUserInfo> tempUsers) {
        this.users = tempUsers;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ResultViewHolder(View.inflate(context, R.layout.item_answer_result_rank_layout, null));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // UserManager is queried on every bind, so getUserInfo must return a user while this list
        // is shown. Both branches set a color, so a recycled row never stays highlighted.
        if (users.get(position).getUser_id() == UserManager.getInstance().getUserInfo().getUser_id()) {
            ((ResultViewHolder) holder).container.setBackgroundColor(0xFFE7E6E3);
        } else {
            ((ResultViewHolder) holder).container.setBackgroundColor(0xFFF3F2F1);
        }
        ((ResultViewHolder) holder).nicknameText.setText(users.get(position).getNickname());
        ((ResultViewHolder) holder).indexText.setText(String.valueOf(position + 1));
        // An empty avatar URL falls back to the default drawable.
        if (!TextUtils.isEmpty(users.get(position).getAvatar())) {
            Glide.with(context).load(users.get(position).getAvatar()).into(((ResultViewHolder) holder).avatar);
        } else {
            ((ResultViewHolder) holder).avatar.setImageResource(R.drawable.icon_default_avatar);
        }
    }

    @Override
    public int getItemCount() {
        return users != null ? users.size() : 0;
    }


    private static class ResultViewHolder extends RecyclerView.ViewHolder {

        public View container;
        public TextView indexText;
        public CircleImageView avatar;
        public TextView nicknameText;

        public ResultViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.container);
            indexText = itemView.findViewById(R.id.index);
            avatar = itemView.findViewById(R.id.avatar);
            nicknameText = itemView.findViewById(R.id.nickname);
        }
    }
}
