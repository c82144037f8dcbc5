/*
 * Feeds a RecyclerView with two kinds of rows built from one ordered list of reward results. An
 * entry that carries a user becomes an answer row. Any other entry becomes a header row with a
 * horizontal video list, answer statistics, and share and save buttons. Callers append entries
 * with addResult or addResults, and each call rebinds the whole list. The header buttons cast the
 * adapter's context to VideoRedpacketActivity, so the adapter must be created with that activity
 * as its context.
 */
package com.priratra.mozhao.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.priratra.mozhao.R;
import com.priratra.mozhao.activity.VideoRedpacketActivity;
import com.priratra.mozhao.bean.VideoRedpacketInfo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ItemRewardAdapter extends RecyclerView.Adapter {

    private static final String TAG = "ItemRewardAdapter";

    private Context context;
    /**
     * Both kinds of entries in display order; an index here is the adapter position, and entries
     * are only ever appended.
     */
    private ArrayList<VideoRedpacketInfo.VideoRedpacketResult> results;

    /**
     * Values returned by getItemViewType and checked in both onCreateViewHolder and
     * onBindViewHolder to pick the layout and the holder class.
     */
    private static final int HEADER_VIEW_TYPE = 0;
    private static final int ITEM_VIEW_TYPE = 1;

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    public ItemRewardAdapter(Context context) {
        this.context = context;
        results = new ArrayList<>();
    }

    /**
     * Appends one entry and redraws every row instead of notifying a single insertion.
     */
    public void addResult(VideoRedpacketInfo.VideoRedpacketResult result) {
        results.add(result);
        notifyDataSetChanged();
    }

    /**
     * tempResults must be non-null because addAll is called on it directly.
     */
    public void addResults(ArrayList<VideoRedpacketInfo.VideoRedpacketResult> tempResults) {
        results.addAll(tempResults);
        notifyDataSetChanged();
    }

    // Entries carrying a user are answer rows; all others are the header
    @Override
    public int getItemViewType(int position) {
        return results.get(position).user != null ? ITEM_VIEW_TYPE : HEADER_VIEW_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root's layout_width and layout_height attributes from
        // the XML are not applied to the row.
        if (viewType == ITEM_VIEW_TYPE) {
            return new ItemViewHolder(View.inflate(context, R.layout.item_reward_layout, null));
        } else {
            return new HeaderViewHolder(View.inflate(context, R.layout.item_reward_header_layout, null));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (getItemViewType(position) == ITEM_VIEW_TYPE) {
            // user is non-null here because getItemViewType returns ITEM_VIEW_TYPE only for
            // entries whose user is set.
            VideoRedpacketInfo.User user = results.get(position).user;
            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            // Every field is cleared first because holders are recycled, and the previous row's
            // pending avatar load is cancelled. Fields with empty data would otherwise keep the
            // previous row's values.
            Glide.with(context).clear(holder.avatar);
            holder.avatar.setImageDrawable(null);
            holder.nickname.setText("");
            holder.time.setText("");
            holder.money.setText("");
            holder.answer.setText("");
            if (!TextUtils.isEmpty(user.avatar)) {
                Glide.with(context).load(user.avatar).into(holder.avatar);
            }
            if (!TextUtils.isEmpty(user.nickname)) {
                holder.nickname.setText(user.nickname);
            }
            if (!TextUtils.isEmpty(user.created_at)) {
                holder.time.setText(user.created_at);
            }
            // get_money is always shown, even when zero, with the yuan sign appended; a value of 5
            // becomes "5元".
            holder.money.setText(String.valueOf(user.get_money) + "元");
            // Any is_true above zero counts as correct and shows "答对了" in green; zero or a
            // negative value shows "答错了" in red. Both branches set the color, so a recycled holder
            // never keeps the other state's color.
            if (user.is_true > 0) {
                holder.answer.setTextColor(0xFF90C16F);
                holder.answer.setText("答对了");
            } else {
                holder.answer.setTextColor(0xFFD8593F);
                holder.answer.setText("答错了");
            }
        } else {
            HeaderViewHolder holder = (HeaderViewHolder) viewHolder;

            // A new layout manager and a new ItemRewardVideoAdapter are created on every header
            // bind, so the nested list is rebuilt from this entry's header.videos each time.
            holder.videosList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            ItemRewardVideoAdapter adapter = new ItemRewardVideoAdapter(context);
            adapter.addVideos(results.get(position).header.videos);
            holder.videosList.setAdapter(adapter);

            VideoRedpacketInfo info = results.get(position).header.info;
            // With total 10, true 7 and false 3, this builds "10人答过，7人答对，3人答错".
            String statics = String.valueOf(info.total_records) + "人答过，" + String.valueOf(info.true_records) + "人答对，" + String.valueOf(info.false_records) + "人答错";
            holder.staticsText.setText(statics);

            // Share passes 0 and save passes 1 to handleShareChoice. The cast throws
            // ClassCastException when the context is not a VideoRedpacketActivity.
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((VideoRedpacketActivity) context).handleShareChoice(0);

                }
            });

            holder.saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((VideoRedpacketActivity) context).handleShareChoice(1);

                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return results != null ? results.size() : 0;
    }

    /**
     * Answer-row views, looked up by id once per holder and reused for every bind.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public CircleImageView avatar;
        public TextView nickname;
        public TextView time;
        public TextView money;
        public TextView answer;

        public ItemViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            nickname = itemView.findViewById(R.id.nickname);
            time = itemView.findViewById(R.id.time);
            money = itemView.findViewById(R.id.money);
            answer = itemView.findViewById(R.id.answer);
        }
    }

    /**
     * Header-row views; the nested RecyclerView gets its layout manager and adapter in
     * onBindViewHolder, not here.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView saveButton;
        private TextView shareButton;
        private RecyclerView videosList;
        private TextView staticsText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            saveButton = itemView.findViewById(R.id.save);
            shareButton = itemView.findViewById(R.id.share);
            videosList = itemView.findViewById(R.id.videos);
            staticsText = itemView.findViewById(R.id.statics);
        }
    }
}
