/*
 * Shows a fight result layout with two score views and fills a rank list with five inflated rows.
 * Each row's text is built from its loop index. The two score views use the custom font only when
 * DeviceUtil says not to use the system font, while the row text always uses it.
 */
package com.priratra.mozhao.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratra.mozhao.R;
import com.priratra.mozhao.util.DeviceUtil;

public class FightingResultActivity extends BaseActivity{

    private static final String TAG = FightingResultActivity.class.getSimpleName();

    private TextView leftScoreView;
    private TextView rightScoreView;
    private LinearLayout resultRankLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_friend_fighting_result_layout);

        leftScoreView = (TextView)findViewById(R.id.left_score);
        rightScoreView = (TextView)findViewById(R.id.right_score);

        // customTypeface comes from BaseActivity.
        if (!DeviceUtil.useSystemFont()){
            leftScoreView.setTypeface(customTypeface);
            rightScoreView.setTypeface(customTypeface);
        }

        resultRankLayout = (LinearLayout)findViewById(R.id.result_rank_layout);

        // Each row is inflated with a null parent and then added to resultRankLayout, for i from 0
        // to 4.
        for (int i=0;i<5;i++){
            View view = View.inflate(this, R.layout.item_fight_result_layout, null);

            // Even indexes (0, 2, 4) get the first background color and odd ones (1, 3) the
            // second, which stripes the list.
            if (i % 2 == 0){
                view.setBackgroundColor(0x80000000);
            }else {
                view.setBackgroundColor(0x15575757);
            }

            TextView indexView = (TextView)view.findViewById(R.id.index);
            TextView score1View = (TextView)view.findViewById(R.id.score_1);
            TextView score2View = (TextView)view.findViewById(R.id.score_2);

            // Row text uses customTypeface whatever the DeviceUtil setting is.
            indexView.setTypeface(customTypeface);
            score1View.setTypeface(customTypeface);
            score2View.setTypeface(customTypeface);

            // Labels run from No.0 to No.4, and both score columns show the same index, for
            // example "3" and "3" in the row labelled No.3.
            indexView.setText("No." + i);
            score1View.setText(i+"");
            score2View.setText(i+"");

            resultRankLayout.addView(view);
        }
    }
}
