/*
 * Shows a list of videos. Each row has a cover, title, play count and a strip of small avatars for
 * the users in the video's join_list. Tapping a row opens VideoRedpacketActivity with that video
 * as the "info" extra. Videos are only appended through addVideos, and ItemRewardAdapter builds a
 * fresh instance each time it binds a header.
 */
package com.priratra.mozhao.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.priratra.mozhao.R;
import com.priratra.mozhao.activity.VideoRedpacketActivity;
import com.priratra.mozhao.bean.HomeVideoBean;
import com.priratra.mozhao.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ItemRewardVideoAdapter extends RecyclerView.Adapter {

    private static final String TAG = "ItemRewardVideoAdapter";

    private Context context;
    private ArrayList<HomeVideoBean> videos;

    public ItemRewardVideoAdapter(Context context) {
        this.context = context;
        videos = new ArrayList<>();
    }

    /**
     * Appends and redraws every row; tempVideos must be non-null since addAll is called on it.
     */
    public void addVideos(ArrayList<HomeVideoBean> tempVideos) {
        videos.addAll(tempVideos);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VideoViewHolder(View.inflate(context, R.layout.item_reward_video_layout, null));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        VideoViewHolder holder = (VideoViewHolder) viewHolder;
        // Holders are recycled, so text and cover are reset before binding. removeAllViews matters
        // most: avatars are added as child views, and without it a reused row would keep the
        // previous video's avatars and append new ones after them.
        holder.titleText.setText("");
        holder.playCountText.setText("");
        holder.coverImage.setImageDrawable(null);
        holder.viewersLayout.removeAllViews();

        HomeVideoBean video = videos.get(position);

        if (!TextUtils.isEmpty(video.title)) {
            holder.titleText.setText(video.title);
        }
        // play_num is always shown, so a count of 0 displays "0".
        holder.playCountText.setText(String.valueOf(video.play_num));
        if (!TextUtils.isEmpty(video.cover_url)) {
            Glide.with(context).load(video.cover_url).into(holder.coverImage);
        }
        // Users with an empty avatar URL are skipped, so the strip can hold fewer avatars than
        // join_list has entries.
        if (video.join_list != null && video.join_list.size() > 0) {
            ArrayList<HomeVideoBean.User> joinList = video.join_list;
            for (int i = 0; i < joinList.size(); i++) {
                HomeVideoBean.User user = joinList.get(i);
                if (!TextUtils.isEmpty(user.avatar)) {
                    CircleImageView avatar = new CircleImageView(context);
                    // Each avatar is 20dp square with 5dp to its right, converted to pixels for
                    // the current screen density by Utils.dipToPx.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dipToPx(context, 20.0f), Utils.dipToPx(context, 20.0f));
                    params.rightMargin = Utils.dipToPx(context, 5.0f);
                    avatar.setLayoutParams(params);
                    holder.viewersLayout.addView(avatar);
                    Glide.with(context).load(user.avatar).into(avatar);
                }
            }
        }

        // The listener is replaced on every bind so it always refers to the video at this
        // position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, VideoRedpacketActivity.class);
                // The whole HomeVideoBean goes into the intent, so it must be Serializable or
                // Parcelable for this putExtra overload to compile.
                intent.putExtra("info", video);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos != null ? videos.size() : 0;
    }

    /**
     * Views looked up once per inflated row; viewersLayout is refilled with avatar views on each
     * bind.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder {

        private View itemView;
        private RoundedImageView coverImage;
        private TextView playCountText;
        private TextView titleText;
        private LinearLayout viewersLayout;

        public VideoViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            coverImage = itemView.findViewById(R.id.bg);
            playCountText = itemView.findViewById(R.id.count);
            titleText = itemView.findViewById(R.id.title);
            viewersLayout = itemView.findViewById(R.id.viewers);
        }
    }
}
