/*
 * Shows theme games as tiles with a cover image, a grade image and a name. A game with a positive
 * id is playable: tapping it opens StartThemeGameActivity with the id as the "type" extra and the
 * game as the "info" extra. Tiles with an id of zero or below show only the cover and ignore taps.
 * Games are only appended through addGames.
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.priratra.mozhao.R;
import com.priratra.mozhao.activity.StartThemeGameActivity;
import com.priratra.mozhao.bean.ThemeGameBean;

import java.util.ArrayList;

public class ThemeGameAdapter extends RecyclerView.Adapter {

    private static final String TAG = "ThemeGameAdapter";

    private Context context;
    private ArrayList<ThemeGameBean> games;

    public ThemeGameAdapter(Context context) {
        this.context = context;

        games = new ArrayList<>();
    }

    /**
     * Appends and redraws every tile; tempGames must be non-null because addAll is called on it.
     */
    public void addGames(ArrayList<ThemeGameBean> tempGames) {
        games.addAll(tempGames);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ThemeGameViewHolder(View.inflate(context, R.layout.item_theme_game_list_layout, null));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Declared final so the click listener can capture the game bound at this position.
        final ThemeGameBean game = games.get(position);

        // An empty cover URL clears any load on the view, so a recycled tile does not keep the
        // previous game's cover.
        if (!TextUtils.isEmpty(games.get(position).getUrl())) {
            Glide.with(context).load(games.get(position).getUrl()).into(((ThemeGameViewHolder) holder).coverImage);
        } else {
            Glide.with(context).clear(((ThemeGameViewHolder) holder).coverImage);
        }
        // The grade image and name are loaded only for games with a positive id; a recycled holder
        // drops the earlier game's for the others.
        if (games.get(position).getId() > 0) {
            Glide.with(context).load(games.get(position).getRank_img()).into(((ThemeGameViewHolder) holder).gradeImage);
            ((ThemeGameViewHolder) holder).nameText.setText(games.get(position).getRank_name());
        } else {
            Glide.with(context).clear(((ThemeGameViewHolder) holder).gradeImage);
            ((ThemeGameViewHolder) holder).nameText.setText("");
        }

        ((ThemeGameViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id check repeats at tap time, so tiles with an id of zero or below do
                // nothing when tapped.
                if (game.getId() > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("type", game.getId());
                    intent.putExtra("info", game);
                    intent.setClass(context, StartThemeGameActivity.class);
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return games != null ? games.size() : 0;
    }

    /**
     * Tile views looked up once per inflated row and reused across binds.
     */
    private static class ThemeGameViewHolder extends RecyclerView.ViewHolder {

        private View itemView;
        private ImageView coverImage;
        private ImageView gradeImage;
        private TextView nameText;

        public ThemeGameViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            coverImage = itemView.findViewById(R.id.cover);
            gradeImage = itemView.findViewById(R.id.grade);
            nameText = itemView.findViewById(R.id.name);
        }
    }
}
