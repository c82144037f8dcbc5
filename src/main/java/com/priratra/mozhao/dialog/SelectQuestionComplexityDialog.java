/*
 * Offers three difficulty choices in a bottom dialog. The choice passed in the "selected" argument
 * is shown in the highlight color. Tapping a level moves the highlight and reports that level's
 * value to the listener. A level tap leaves the dialog open; only the cancel view dismisses it.
 */
package com.priratra.mozhao.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.priratra.mozhao.R;

public class SelectQuestionComplexityDialog extends BaseBottomDialog implements View.OnClickListener {

    /**
     * The values are 1, 3 and 5, not consecutive numbers. The views level_1, level_2 and level_3
     * map to them in that order, and "selected" is compared against these values.
     */
    public static final int LEVEL_EASY = 1;
    public static final int LEVEL_MEDIUM = 3;
    public static final int LEVEL_HARD = 5;

    private static final String TAG = "SelectQuestionComplexityDialog";
    private TextView levelOneView;
    private TextView levelTwoView;
    private TextView levelThreeView;
    private TextView cancelView;
    /**
     * Optional. When it is null, a level tap only changes the colors.
     */
    private OnLevelSelectedListener listener;
    private int selectedLevel = 1;

    public interface OnLevelSelectedListener {
        void onLevelSelected(int level);
    }

    public void setOnLevelSelectedListener(OnLevelSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_select_question_complexity_dialog;
    }

    /**
     * The Bundle must not be null, because initView calls getInt on it without a check.
     */
    public static SelectQuestionComplexityDialog newInstance(Bundle args) {
        SelectQuestionComplexityDialog dialog = new SelectQuestionComplexityDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        levelOneView = (TextView) findView(R.id.level_1);
        levelTwoView = (TextView) findView(R.id.level_2);
        levelThreeView = (TextView) findView(R.id.level_3);
        cancelView = (TextView) findView(R.id.cancel);

        levelOneView.setOnClickListener(this);
        levelTwoView.setOnClickListener(this);
        levelThreeView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        Bundle bundle = getArguments();
        // The default is LEVEL_EASY when "selected" is absent. Any value other than 1, 3 or 5,
        // such as 2, matches no branch and leaves the layout's own colors.
        int selected = bundle.getInt("selected", LEVEL_EASY);
        if (selected == LEVEL_EASY) {
            levelOneView.setTextColor(0xff3d1cc4);
            levelTwoView.setTextColor(0xff222222);
            levelThreeView.setTextColor(0xff222222);
        } else if (selected == LEVEL_MEDIUM) {
            levelOneView.setTextColor(0xff222222);
            levelTwoView.setTextColor(0xff3d1cc4);
            levelThreeView.setTextColor(0xff222222);
        } else if (selected == LEVEL_HARD) {
            levelOneView.setTextColor(0xff222222);
            levelTwoView.setTextColor(0xff222222);
            levelThreeView.setTextColor(0xff3d1cc4);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.level_1:
                levelOneView.setTextColor(0xff3d1cc4);
                levelTwoView.setTextColor(0xff222222);
                levelThreeView.setTextColor(0xff222222);
                if (listener != null) {
                    listener.onLevelSelected(LEVEL_EASY);
                }
                break;
            case R.id.level_2:
                levelOneView.setTextColor(0xff222222);
                levelTwoView.setTextColor(0xff3d1cc4);
                levelThreeView.setTextColor(0xff222222);
                if (listener != null) {
                    listener.onLevelSelected(LEVEL_MEDIUM);
                }
                break;
            case R.id.level_3:
                levelOneView.setTextColor(0xff222222);
                levelTwoView.setTextColor(0xff222222);
                levelThreeView.setTextColor(0xff3d1cc4);
                if (listener != null) {
                    listener.onLevelSelected(LEVEL_HARD);
                }
                break;
        }
    }
}
