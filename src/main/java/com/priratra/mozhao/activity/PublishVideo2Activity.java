/*
 * Second step of publishing a video. It looks up edit fields for a title, a right answer, an
 * answer and an option answer, plus a publish text, and registers itself as click listener for the
 * back button and the publish text. The back button finishes the activity.
 */
package com.priratra.mozhao.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratra.mozhao.R;
import com.priratra.mozhao.util.ScreenUtils;

public class PublishVideo2Activity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "PublishVideo2Activity";

	private View virtualBar;

	private ImageView backButton;
	private EditText titleEdit;
	private EditText rightAnswerEdit;
	private EditText answerEdit;
	private EditText optionAnswerEdit;
	private TextView publishText;


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_video_2_layout);

		// From KitKat on, the virtual_bar placeholder is made visible and given the height from
		// ScreenUtils.getVirtualBarHeight, so the form leaves room at the bottom.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			virtualBar = findViewById(R.id.virtual_bar);
			virtualBar.setVisibility(View.VISIBLE);
			//获取当前虚拟机健的高度
			int height = ScreenUtils.getVirtualBarHeight(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, height);
			virtualBar.setLayoutParams(lp);
		}

		backButton = (ImageView) findViewById(R.id.back);
		titleEdit = (EditText) findViewById(R.id.title);
		rightAnswerEdit = (EditText) findViewById(R.id.right_answer);
		answerEdit = (EditText) findViewById(R.id.answer);
		optionAnswerEdit = (EditText) findViewById(R.id.option_answer);
		publishText = (TextView) findViewById(R.id.publish);

		backButton.setOnClickListener(this);
		publishText.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			// Finishing returns to whatever screen started this one, which is
			// PublishVideo1Activity when the user came from its setting text.
			case R.id.back:
				finish();
				break;
		}
	}
}
