/*
 * Shows only the avatars of a list of users, falling back to a default image when a user has no
 * avatar URL. setUsers swaps the list and redraws every row, and a null list yields no rows.
 */
package com.priratra.mozhao.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.priratra.mozhao.R;
import com.priratra.mozhao.bean.RankUserInfo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class RankResultSurpassAdapter extends RecyclerView.Adapter {

    private static final String TAG = "RankResultSurpassAdapter";

    private Context context;
    private ArrayList<RankUserInfo> users;

    public RankResultSurpassAdapter(Context context) {
        this.context = context;
    }

    /**
     * Stores the caller's list by reference; changes made to it later appear only after the next
     * notify.
     */
    public void setUsers(ArrayList<RankUserInfo> tempUsers) {
        users = tempUsers;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SurpassViewHolder(View.inflate(context, R.layout.item_answer_result_rank_surpass_layout, null));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Each bind sets the avatar either from the URL or from the default, so a recycled row
        // always gets a new image source.
        if (!TextUtils.isEmpty(users.get(position).getAvatar())) {
            Glide.with(context).load(users.get(position).getAvatar()).into(((SurpassViewHolder) holder).avatar);
        } else {
            ((SurpassViewHolder) holder).avatar.setImageResource(R.drawable.icon_default_avatar);
        }
    }

    @Override
    public int getItemCount() {
        return users != null ? users.size() : 0;
    }

    private static class SurpassViewHolder extends RecyclerView.ViewHolder {

        public CircleImageView avatar;

        public SurpassViewHolder(View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.avatar);
        }
    }
}
