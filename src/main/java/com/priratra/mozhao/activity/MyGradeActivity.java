/*
 * Shows the user's rank card for one question group and lets the user save a rank image or move on
 * to sharing. onCreate reads tag_id from the intent and wires the views. Each onResume then
 * requests rank info over HTTP. The reply is parsed on the UI thread into bgImageUrl and rankInfo,
 * and bindGradeData draws these together with the current user's avatar and nickname. Saving loads
 * a separate image URL through Glide and writes the bitmap with FileUtils, while the downloading
 * flag keeps requests from overlapping.
 */
package com.priratra.mozhao.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.priratra.mozhao.R;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.bean.CurrentRankInfo;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.util.AndroidUtil;
import com.priratra.mozhao.util.DeviceUtil;
import com.priratra.mozhao.util.FileUtils;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.ScreenUtils;
import com.priratra.mozhao.util.ToastUtils;
import com.priratra.mozhao.util.TrustedHttpClients;
import com.wang.avi.AVLoadingIndicatorView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGradeActivity extends BaseActivity implements View.OnClickListener {
	private final static String TAG = "MyGradeActivity";
	private ImageView backButton;
	private RelativeLayout saveLayout;
	private RelativeLayout shareLayout;
	private ImageView containerBg;
	private ImageView gradeImage;
	private CircleImageView avatar;
	private TextView gradeName;
	private TextView score;
	private TextView nickname;
	private TextView gradeText;

	private AVLoadingIndicatorView loadingIndicator;

	/**
	 * Defaults to 0 when the intent has no tag_id extra. It is sent as tag_id in both requests and
	 * passed to ShareActivity under the key "type".
	 */
	private int tagId = 0;// 题组

	private boolean downloading;

	/**
	 * Both fields are set only from the rank-info reply, and only when their key is present, so a
	 * later reply that lacks a key leaves the earlier value in place.
	 */
	private CurrentRankInfo rankInfo;
	private String bgImageUrl;

	private View virtualBar;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_grade_layout);

		// From KitKat on, the virtual_bar placeholder is made visible and given the height that
		// ScreenUtils.getVirtualBarHeight reports, so the layout leaves that much room at the
		// bottom.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			virtualBar = findViewById(R.id.virtual_bar);
			virtualBar.setVisibility(View.VISIBLE);
			//获取当前虚拟机健的高度
			int height = ScreenUtils.getVirtualBarHeight(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, height);
			virtualBar.setLayoutParams(lp);
		}

		tagId = getIntent().getIntExtra("tag_id", 0);

		backButton = (ImageView) findViewById(R.id.back);
		containerBg = (ImageView) findViewById(R.id.container_bg);
		avatar = (CircleImageView) findViewById(R.id.avatar);
		gradeImage = (ImageView) findViewById(R.id.grade);
		gradeName = (TextView) findViewById(R.id.grade_name);
		nickname = (TextView) findViewById(R.id.nickname);
		score = (TextView) findViewById(R.id.score);
		gradeText = (TextView) findViewById(R.id.grade_text);
		saveLayout = (RelativeLayout) findViewById(R.id.save_layout);
		shareLayout = (RelativeLayout) findViewById(R.id.share_layout);
		loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.avi);

		// score takes the customTypeface inherited from BaseActivity unless
		// DeviceUtil.useSystemFont() asks to keep the system font.
		if (!DeviceUtil.useSystemFont()) {
			score.setTypeface(customTypeface);
		}

		backButton.setOnClickListener(this);
		saveLayout.setOnClickListener(this);
		shareLayout.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The request is repeated on every resume, so coming back from the login or share screens
		// redraws the card with fresh data.
		loadGradeInfo(tagId);
	}

	/**
	 * 获取等级信息
	 */
	private void loadGradeInfo(int tagId) {
		// tag_id and user_id are appended with a leading &, after whatever ApiUrls.buildUrl
		// returns for RANK_INFO.
		OkHttpClient client = TrustedHttpClients.getClient(this);
		String url = ApiUrls.buildUrl(ApiUrls.RANK_INFO) +
				"&tag_id=" + tagId + "&user_id=" + UserManager.getInstance().getUserInfo().getUser_id();
		LogUtil2.debug(TAG, url);
		Request request = new Request.Builder().url(url).build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read on OkHttp's worker thread, and only the resulting string is
				// handed to the UI thread, where the views are touched.
				final String resp = response.body().string();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LogUtil2.debug(TAG, "resp:" + resp);
						// Binding needs a non-empty reply that parses as JSON, has code 200 and
						// has a non-empty data object. An empty reply shows a toast, and a
						// JSONException is only printed. For example,
						// {"code":200,"data":{"bg_img":"u","rank_info":{...}}} sets both fields
						// and then binds.
						if (!TextUtils.isEmpty(resp)) {
							try {
								JSONObject jsonObject = new JSONObject(resp);
								if (jsonObject.has("code")) {
									int code = jsonObject.getInt("code");
									if (code == 200 && jsonObject.has("data")) {
										String data = jsonObject.getString("data");
										if (!TextUtils.isEmpty(data)) {
											jsonObject = jsonObject.getJSONObject("data");
											if (jsonObject.has("bg_img")) {
												bgImageUrl = jsonObject.optString("bg_img", "");
											}
											if (jsonObject.has("rank_info")) {
												// rank_info is read as a string and handed to the
												// gson instance inherited from BaseActivity, which
												// maps it onto CurrentRankInfo.
												rankInfo = gson.fromJson(jsonObject.getString("rank_info"), CurrentRankInfo.class);
											}
											// This runs even when neither key was present. The
											// card is then drawn from whatever values the fields
											// already held.
											bindGradeData();
										}
									}
								}
							} catch (JSONException exception) {
								exception.printStackTrace();
							}
						} else {
							ToastUtils.postToast("数据有误！");
						}
					}
				});
			}
		});
	}

	/**
	 * Each part is filled only when its data exists. The background is skipped when bgImageUrl is
	 * empty, the default avatar drawable is used when the user has none, the nickname is left as
	 * is when empty, and every rank view stays untouched while rankInfo is null.
	 */
	private void bindGradeData() {
		if (!TextUtils.isEmpty(bgImageUrl)) {
			Glide.with(MyGradeActivity.this).load(bgImageUrl).into(containerBg);
		}

		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		if (!TextUtils.isEmpty(userInfo.getAvatar())) {
			Glide.with(this).load(userInfo.getAvatar()).into(avatar);
		} else {
			avatar.setImageResource(R.drawable.icon_default_avatar);
		}
		if (!TextUtils.isEmpty(userInfo.getNickname())) {
			nickname.setText(userInfo.getNickname());
		}

		if (rankInfo != null) {
			if (!TextUtils.isEmpty(rankInfo.rank_img)) {
				Glide.with(this).load(rankInfo.rank_img).into(gradeImage);
			}
			gradeName.setText(rankInfo.rank_name);
			score.setText(String.valueOf(rankInfo.best_score));

			// rank_desc is read as three parts. Index 0 is leading text. Index 1 is a number shown
			// at 22sp in orange and followed by an orange %, and it is left out entirely when it
			// equals "0". Index 2 is trailing text. For example, ["beat ", "85", " of players"]
			// gives "beat 85% of players".
			if (rankInfo.rank_desc != null && rankInfo.rank_desc.size() > 0) {
				ArrayList<String> rank_desc = rankInfo.rank_desc;
				SpannableStringBuilder builder = new SpannableStringBuilder();
				SpannableString ss1 = new SpannableString(rank_desc.get(0));
				builder.append(ss1);
				if (!rank_desc.get(1).equals("0")) {
					SpannableString ss2 = new SpannableString(rank_desc.get(1));
					// 0xFFFA9614 here and "#FFFA9614" below are the same orange, once as a
					// ColorStateList for the size span and once as a plain foreground color.
					ColorStateList colorStateList = ColorStateList.valueOf(0xFFFA9614);
					// The font family is null and the size comes from AndroidUtil.spToPx(this,
					// 22), so only the style, size and color of this part change.
					ss2.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL,
									AndroidUtil.spToPx(this, 22),
									colorStateList, null), 0, ss2.length(),
							Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					builder.append(ss2);
					SpannableString ss3 = new SpannableString("%");
					ss3.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFA9614")),
							0, ss3.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					builder.append(ss3);
				}

				SpannableString ss4 = new SpannableString(rank_desc.get(2));
				builder.append(ss4);

				gradeText.setText(builder);
			}
		}
	}

	/**
	 * 下载等级图片
	 */
	private void downloadGradeImage(int tagId) {
		// The image URL carries user_id and tag_id the same way the rank-info URL does. Glide
		// loads it directly as an image.
		String url = ApiUrls.buildUrl(ApiUrls.RANK_IMAGE)
				+ "&user_id=" + UserManager.getInstance().getUserInfo().getUser_id() + "&tag_id=" + tagId;

		LogUtil2.debug(TAG, url);

		ToastUtils.postToast("下载中");

		loadingIndicator.show();

		Glide.with(this).load(url).into(new SimpleTarget<Drawable>() {

			@Override
			public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
				ToastUtils.postToast("下载完成！");

				loadingIndicator.hide();
				// The flag is cleared here and in onLoadFailed. onClick uses it to ignore
				// further save taps while a download is running.
				downloading = false;

				// The drawable is read as a BitmapDrawable to get the Bitmap that
				// FileUtils.saveBitmap stores.
				BitmapDrawable bd = (BitmapDrawable) resource;
				Bitmap bitmap = bd.getBitmap();
				FileUtils.saveBitmap(MyGradeActivity.this, bitmap);
			}

			@Override
			public void onLoadFailed(@Nullable Drawable errorDrawable) {
				ToastUtils.postToast("下载失败！");
				loadingIndicator.hide();
				downloading = false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// A single Intent is built for every click, and only the share branch uses it.
		Intent intent = new Intent();
		switch (id) {
			case R.id.back:
				finish();
				break;
			case R.id.save_layout:
				if (!downloading) {
					downloading = true;
					downloadGradeImage(tagId);
				}
				break;
			case R.id.share_layout:
				// Users whose getFrom() is 0 are sent to LoginActivity instead of sharing. All
				// others reach ShareActivity with tagId under "type".
				if (UserManager.getInstance().getUserInfo().getFrom() == 0) {
					intent.setClass(this, LoginActivity.class);
					startActivity(intent);
				} else {
					intent.putExtra("type", tagId);
					intent.setClass(this, ShareActivity.class);
					startActivity(intent);
				}
				break;
		}
	}
}
