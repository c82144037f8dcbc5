/*
 * Shows a list of HomeVideoBean entries as RecyclerView rows, each with a square cover, a title,
 * the uploader's name and avatar, a strip of participant avatars and a play count, and tapping a
 * row opens VideoRedpacketActivity for that video. The adapter owns the list: addVideos appends to
 * it and clear empties it, and each call then redraws every row through notifyDataSetChanged. Rows
 * are recycled, so each bind resets the row and then loads its images through Glide.
 */
package com.priratra.mozhao.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.priratra.mozhao.R;
import com.priratra.mozhao.activity.VideoRedpacketActivity;
import com.priratra.mozhao.bean.HomeVideoBean;
import com.priratra.mozhao.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class VideoListAdapter extends RecyclerView.Adapter {

    private static final String TAG = "VideoListAdapter";

    private Context context;
    /**
     * Created empty in the constructor and never null afterwards. getVideos hands out this same
     * list object, so a caller that changes it skips notifyDataSetChanged.
     */
    private ArrayList<HomeVideoBean> videos;

    /**
     * Side length, in pixels, of the square cover, computed once. If dipToPx(10) is 30, a
     * 1080-pixel wide screen gives 1080 - 60 = 1020.
     */
    private int itemWidth;

    public VideoListAdapter(Context context) {
        this.context = context;
        videos = new ArrayList<>();
        // square cover: screen width minus a 10dp margin on each side
        itemWidth = Utils.getScreenSize().first - Utils.dipToPx(this.context, 10.0F) * 2;
    }

    /**
     * Appends after the existing items and does not filter out duplicates, so repeated page loads
     * add up. Passing a null list makes ArrayList.addAll throw a NullPointerException.
     */
    public void addVideos(ArrayList<HomeVideoBean> videos) {
        this.videos.addAll(videos);
        notifyDataSetChanged();
    }

    /**
     * Empties the list and redraws, so getItemCount drops to 0.
     */
    public void clear() {
        this.videos.clear();
        notifyDataSetChanged();
    }

    public ArrayList<HomeVideoBean> getVideos() {
        return videos;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Because the root is null, the layout_ attributes on the row's root view are not resolved
        // against the RecyclerView.
        return new VideoViewHolder(View.inflate(context, R.layout.item_home_video_layout, null));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Declared final because the click listener below captures it.
        final HomeVideoBean video = videos.get(position);
        VideoViewHolder videoHolder = (VideoViewHolder) holder;

        // Holders are recycled, so these fields are reset first; otherwise a video without a title,
        // cover or uploader avatar would show the previous row's.
        videoHolder.titleText.setText("");
        videoHolder.nicknameText.setText("");
        videoHolder.coverImage.setImageDrawable(null);
        // Cancels any avatar load still pending from the row's previous bind, so a late result
        // cannot replace the default avatar set on the next line.
        Glide.with(context).clear(videoHolder.avatar);
        videoHolder.avatar.setImageResource(R.drawable.icon_default_avatar);
        videoHolder.viewsText.setText("0");

        // Fresh params are set on every bind to force the cover to itemWidth by itemWidth. Using
        // RelativeLayout params assumes the cover's parent is a RelativeLayout.
        videoHolder.coverImage.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemWidth));
        // With an empty URL nothing is loaded, and the cover stays blank from the reset.
        if (!TextUtils.isEmpty(video.cover_url)) {
            Glide.with(context)
                    .load(video.cover_url)
                    .into(videoHolder.coverImage);
        }
        if (!TextUtils.isEmpty(video.title)) {
            videoHolder.titleText.setText(video.title);
        }
        // When userinfo is null, the name stays empty and the default avatar stays in place.
        if (video.userinfo != null) {
            if (!TextUtils.isEmpty(video.userinfo.nickname)) {
                videoHolder.nicknameText.setText(video.userinfo.nickname);
            }
            if (!TextUtils.isEmpty(video.userinfo.avatar)) {
                Glide.with(context)
                        .load(video.userinfo.avatar)
                        .into(videoHolder.avatar);
            }
        }
        // Clears the participant avatars left from the recycled row; without this, avatars would
        // pile up with every bind.
        videoHolder.viewersLayout.removeAllViews();
        // Each participant with a non-empty avatar URL gets a new 25dp circular view with a 5dp
        // right margin. Participants without an avatar are skipped, so the strip can hold fewer
        // views than join_list has entries, and the number of views has no cap.
        if (video.join_list != null && video.join_list.size() > 0) {
            ArrayList<HomeVideoBean.User> users = video.join_list;
            for (int i = 0; i < users.size(); i++) {
                HomeVideoBean.User user = users.get(i);
                if (!TextUtils.isEmpty(user.avatar)) {
                    CircleImageView avatar = new CircleImageView(context);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.dipToPx(context, 25.0F), Utils.dipToPx(context, 25.0F));
                    lp.rightMargin = Utils.dipToPx(context, 5.0F);
                    avatar.setLayoutParams(lp);
                    videoHolder.viewersLayout.addView(avatar);

                    Glide.with(context)
                            .load(user.avatar)
                            .into(avatar);
                }
            }
        }
        // play_num is an int, so this always replaces the "0" set during the reset.
        videoHolder.viewsText.setText(String.valueOf(video.play_num));

        // Each bind installs a new listener that replaces the old one, so a tap opens the video
        // bound last.
        videoHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, VideoRedpacketActivity.class);
                // The whole bean goes into the intent under the key "info".
                intent.putExtra("info", video);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The null check only matters if videos is ever set to null, since the constructor always
        // creates the list.
        return videos != null ? videos.size() : 0;
    }

    /**
     * Looks up each child view once, when the row is created, so binding does not search the view
     * tree again.
     */
    private static class VideoViewHolder extends RecyclerView.ViewHolder {

        public View rootView;

        public RoundedImageView coverImage;
        public TextView titleText;
        public CircleImageView avatar;
        public TextView nicknameText;
        public TextView viewsText;
        public ImageView playIcon;
        public LinearLayout viewersLayout;
        public ImageView redpacketIcon;

        public VideoViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            coverImage = (RoundedImageView) itemView.findViewById(R.id.cover);
            avatar = (CircleImageView) itemView.findViewById(R.id.avatar);
            nicknameText = (TextView) itemView.findViewById(R.id.nickname);
            viewsText = (TextView) itemView.findViewById(R.id.views);
            viewersLayout = (LinearLayout) itemView.findViewById(R.id.viewers_layout);
            titleText = (TextView) itemView.findViewById(R.id.title);
            playIcon = (ImageView) itemView.findViewById(R.id.play);
            redpacketIcon = (ImageView) itemView.findViewById(R.id.redpacket);
        }
    }
}
