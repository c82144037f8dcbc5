/*
 * First step of publishing a video. The screen looks up a VideoView and two texts. Cancel closes
 * the screen. Setting opens PublishVideo2Activity and keeps this screen underneath, so backing out
 * of the second step returns here.
 */
package com.priratra.mozhao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.priratra.mozhao.R;
import com.priratra.mozhao.util.ScreenUtils;

public class PublishVideo1Activity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "PublishVideo1Activity";

	private View virtualBar;

	private VideoView videoView;
	private TextView cancelText;
	private TextView settingText;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_video_1_layout);

		// From KitKat on, virtual_bar is shown and sized to ScreenUtils.getVirtualBarHeight, so
		// the content leaves room at the bottom.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			virtualBar = findViewById(R.id.virtual_bar);
			virtualBar.setVisibility(View.VISIBLE);
			//获取当前虚拟机健的高度
			int height = ScreenUtils.getVirtualBarHeight(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, height);
			virtualBar.setLayoutParams(lp);
		}

		cancelText = (TextView) findViewById(R.id.cancel);
		settingText = (TextView) findViewById(R.id.setting);
		videoView = (VideoView) findViewById(R.id.video);

		cancelText.setOnClickListener(this);
		settingText.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.cancel:
				finish();
				break;
			case R.id.setting:
				// This screen is not finished here, so closing the next step lands back on it.
				startActivity(new Intent(this, PublishVideo2Activity.class));
				break;
		}
	}
}
