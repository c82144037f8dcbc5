/*
 * Binds a ranking list in which row i shows rank i+1, nickname, reward, number of correct answers
 * and avatar. The first three positions get their own rank styling. The reward uses a font loaded
 * from assets, unless DeviceUtil reports small-text mode, in which case it uses a fixed 16sp size
 * instead. setUsers replaces the whole list.
 */
package com.priratra.mozhao.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.priratra.mozhao.R;
import com.priratra.mozhao.bean.RankUserInfo;
import com.priratra.mozhao.util.DeviceUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class RankAdapter extends RecyclerView.Adapter {

    private static final String TAG = "RankAdapter";

    private Context context;
    private ArrayList<RankUserInfo> users;
    /**
     * Read once in the constructor, so every row bound by this adapter takes the same font branch;
     * a later mode change needs a new adapter.
     */
    private boolean smallTextMode;
    private Typeface typeface;

    public RankAdapter(Context context) {
        this.context = context;
        // Loaded once per adapter and shared by every row rather than created on each bind.
        typeface = Typeface.createFromAsset(this.context.getAssets(), "BitNano_v3_3.ttf");
        smallTextMode = DeviceUtil.isSmallTextMode();
    }

    /**
     * Keeps the caller's list by reference; passing null leaves the list empty through
     * getItemCount.
     */
    public void setUsers(ArrayList<RankUserInfo> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RankViewHolder(View.inflate(context, R.layout.item_rank_layout, null));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Position 0 shows the background image with a white number. Positions 1 and 2 hide it and
        // use their own colors, and all later rows are white without a background. Each branch
        // sets both visibility and color, so a recycled holder never keeps another rank's styling.
        if (position == 0) {
            ((RankViewHolder) holder).rankBackground.setVisibility(View.VISIBLE);
            ((RankViewHolder) holder).rankText.setTextColor(0xFFFFFFFF);
        } else if (position == 1) {
            ((RankViewHolder) holder).rankBackground.setVisibility(View.GONE);
            ((RankViewHolder) holder).rankText.setTextColor(0xFF93C4F4);
        } else if (position == 2) {
            ((RankViewHolder) holder).rankBackground.setVisibility(View.GONE);
            ((RankViewHolder) holder).rankText.setTextColor(0xFFC07A4C);
        } else {
            ((RankViewHolder) holder).rankBackground.setVisibility(View.GONE);
            ((RankViewHolder) holder).rankText.setTextColor(0xFFFFFFFF);
        }
        ((RankViewHolder) holder).nameText.setText(users.get(position).getNickname());
        ((RankViewHolder) holder).coinText.setText(String.valueOf(users.get(position).getReward()));
        // Small-text mode sets only a 16sp size; otherwise only the asset typeface is applied and
        // the layout's size stays.
        if (!smallTextMode) {
            ((RankViewHolder) holder).coinText.setTypeface(typeface);
        } else {
            ((RankViewHolder) holder).coinText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        }
        ((RankViewHolder) holder).answerCountText.setText("答对" + String.valueOf(users.get(position).getBest_score()) + "道题");
        // An empty avatar URL falls back to the default drawable.
        if (!TextUtils.isEmpty(users.get(position).getAvatar())) {
            Glide.with(context).load(users.get(position).getAvatar()).into(((RankViewHolder) holder).avatar);
        } else {
            ((RankViewHolder) holder).avatar.setImageResource(R.drawable.icon_default_avatar);
        }
        ((RankViewHolder) holder).rankText.setText(String.valueOf(position + 1));

    }

    @Override
    public int getItemCount() {
        return users == null ? 0 : users.size();
    }

    /**
     * Views looked up once per inflated row and reused across binds.
     */
    public static class RankViewHolder extends RecyclerView.ViewHolder {

        public ImageView rankBackground;
        public TextView rankText;
        public TextView nameText;
        public TextView answerCountText;
        public TextView coinText;
        public CircleImageView avatar;

        public RankViewHolder(View itemView) {
            super(itemView);

            rankBackground = itemView.findViewById(R.id.rank_bg);
            rankText = itemView.findViewById(R.id.rank);
            nameText = itemView.findViewById(R.id.name);
            answerCountText = itemView.findViewById(R.id.answer_count);
            coinText = itemView.findViewById(R.id.coin);
            avatar = itemView.findViewById(R.id.avatar);

        }
    }
}
