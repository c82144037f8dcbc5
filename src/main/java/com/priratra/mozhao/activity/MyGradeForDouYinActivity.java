/*
 * Renders a certificate for a question group: the user's nickname, a sentence with the best score,
 * percentage and level highlighted, the level image and name, a time and a QR code. When
 * isFromAnswer is true, the rank data comes from the intent's "info" extra and is bound at once in
 * onCreate. Otherwise it comes from a rank-info request made on each onResume. onResume turns the
 * container's drawing cache off before reloading, and bindRankData turns it on as its last step.
 * Save writes that container cache through FileUtils, and share puts it in BitmapUtil's cache for
 * ShareForDouyinActivity.
 */
package com.priratra.mozhao.activity;

import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.priratra.mozhao.R;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.bean.CurrentRankInfo;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.storage.StoragePaths;
import com.priratra.mozhao.util.AndroidUtil;
import com.priratra.mozhao.util.BitmapUtil;
import com.priratra.mozhao.util.FileUtils;
import com.priratra.mozhao.util.FontManager;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.QrCodeUtil;
import com.priratra.mozhao.util.TextWidthUtils;
import com.priratra.mozhao.util.ToastUtils;
import com.priratra.mozhao.util.TrustedHttpClients;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGradeForDouYinActivity extends BaseActivity implements View.OnClickListener {
	private final static String TAG = "MyGradeForDouYinActivity";

	private RelativeLayout container;
	private TextView nameText;
	private TextView contentText;
	private TextView content1Text;
	private TextView weibeiText;
	private TextView timeText;
	private TextView gradeText;
	private ImageView qrCodeImage;
	private ImageView levelImage;
	private ImageView heartImage;
	private ImageView closeButton;
	private LinearLayout bottomLayout;
	private RelativeLayout shareLayout;
	private RelativeLayout saveLayout;
	private RelativeLayout againLayout;

	private CurrentRankInfo rankInfo;
	private int tagId = 0;// 题组
	/**
	 * Any value above 0 makes heartImage visible. The default of 0 leaves it as the layout sets
	 * it.
	 */
	private int heartFlag;// 1:显示小心心
	/**
	 * Created once in onCreate. Only its year is used, inside the certificate sentence.
	 */
	private Calendar calendar;
	private String savedText;
	/**
	 * Taken from the isFromAnswer extra. It decides whether data comes from the intent or the
	 * network, whether the bottom bar has five or four weight units, whether the again button
	 * shows, and whether the back key is intercepted.
	 */
	private boolean fromAnswer;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mygrade_for_douyin_activity);
		tagId = getIntent().getIntExtra("tag_id", 0);
		fromAnswer = getIntent().getBooleanExtra("isFromAnswer", false);
		heartFlag = getIntent().getIntExtra("showHeart", 0);
		closeButton = (ImageView) findViewById(R.id.close);
		container = (RelativeLayout) findViewById(R.id.container);
		nameText = (TextView) findViewById(R.id.name);
		weibeiText = (TextView) findViewById(R.id.font_weibei);
		timeText = (TextView) findViewById(R.id.time);
		contentText = (TextView) findViewById(R.id.content);
		content1Text = (TextView) findViewById(R.id.content_1);
		gradeText = (TextView) findViewById(R.id.grade);
		levelImage = (ImageView) findViewById(R.id.level);
		qrCodeImage = (ImageView) findViewById(R.id.code);
		heartImage = (ImageView) findViewById(R.id.heart);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
		againLayout = (RelativeLayout) findViewById(R.id.again_layout);
		saveLayout = (RelativeLayout) findViewById(R.id.save_layout);
		shareLayout = (RelativeLayout) findViewById(R.id.share_layout);

		// The weight sum follows the number of visible buttons: 5 with again shown, 4 with it
		// gone. The "info" extra must hold a serialized CurrentRankInfo, or rankInfo stays null
		// and bindRankData reports bad data.
		if (fromAnswer) {
			bottomLayout.setWeightSum(5);
			againLayout.setVisibility(View.VISIBLE);
			rankInfo = (CurrentRankInfo) getIntent().getSerializableExtra("info");
		} else {
			bottomLayout.setWeightSum(4);
			againLayout.setVisibility(View.GONE);
		}

		// Each of the three fonts is loaded from StoragePaths.FONT_DIR when FontManager already
		// has it. Otherwise only a download is requested, and on this visit the views keep the
		// font set in the layout.
		if (FontManager.getInstance().hasFont("rank.otf")) {
			Typeface mTypeface = Typeface.createFromFile(new File(StoragePaths.FONT_DIR, "rank.otf"));
			gradeText.setTypeface(mTypeface);
		} else {
			FontManager.getInstance().downloadFont("rank.otf");
		}
		if (FontManager.getInstance().hasFont("PingFang.ttf")) {
			Typeface mTypeface = Typeface.createFromFile(new File(StoragePaths.FONT_DIR, "PingFang.ttf"));
			nameText.setTypeface(mTypeface);
			contentText.setTypeface(mTypeface);
			content1Text.setTypeface(mTypeface);
		} else {
			FontManager.getInstance().downloadFont("PingFang.ttf");
		}
		if (FontManager.getInstance().hasFont("weibei.otf")) {
			Typeface mTypeface = Typeface.createFromFile(new File(StoragePaths.FONT_DIR, "weibei.otf"));
			weibeiText.setTypeface(mTypeface);
			timeText.setTypeface(mTypeface);
		} else {
			FontManager.getInstance().downloadFont("weibei.otf");
		}

		closeButton.setOnClickListener(this);
		againLayout.setOnClickListener(this);
		saveLayout.setOnClickListener(this);
		shareLayout.setOnClickListener(this);

		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		// The nickname is shortened by TextWidthUtils.ellipsize with a limit of 8 before it is
		// shown.
		nameText.setText(TextWidthUtils.ellipsize(userInfo.getNickname(), 8));

		if (heartFlag > 0) {
			heartImage.setVisibility(View.VISIBLE);
		}

		calendar = Calendar.getInstance();

		// The QR code encodes a fixed text, at 50dp converted to pixels, with icon_logo passed as
		// the centre image and 0.3f as the last argument.
		String qrCodeText = "https://www.quizapp.example/";
		Bitmap qrCodeBitmap = QrCodeUtil.createQrCodeWithCenterImage(qrCodeText,
				AndroidUtil.dipToPx(MyGradeForDouYinActivity.this, 50),
				BitmapFactory.decodeResource(getResources(), R.drawable.icon_logo),
				0.3f);
		qrCodeImage.setImageBitmap(qrCodeBitmap);

		// Binding comes after calendar has been set, because the certificate sentence reads the
		// year from it.
		if (fromAnswer) {
			bindRankData();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The drawing cache is switched off first, so save and share only get a cache again after
		// bindRankData has filled in the new data.
		if (!fromAnswer) {
			container.setDrawingCacheEnabled(false);
			loadRankInfo(tagId);
		}
	}

	private void loadRankInfo(int tagId) {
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
				// handed to the UI thread.
				final String resp = response.body().string();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LogUtil2.debug(TAG, "resp:" + resp);
						// Glide takes no destroyed activity, so a reply after the screen has
						// closed is dropped.
						if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
							return;
						}
						// The checks match MyGradeActivity's: a non-empty reply with code 200 and
						// a non-empty data object. Only rank_info is read here.
						if (!TextUtils.isEmpty(resp)) {
							try {
								JSONObject jsonObject = new JSONObject(resp);
								if (jsonObject.has("code")) {
									int code = jsonObject.getInt("code");
									if (code == 200 && jsonObject.has("data")) {
										String data = jsonObject.getString("data");
										if (!TextUtils.isEmpty(data)) {
											jsonObject = jsonObject.getJSONObject("data");
											if (jsonObject.has("rank_info")) {
												rankInfo = gson.fromJson(jsonObject.getString("rank_info"), CurrentRankInfo.class);
											}
											// This runs even without rank_info. bindRankData then
											// finds rankInfo null, or keeps the previous value,
											// and shows the bad-data toast if it is null.
											bindRankData();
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
	 * Requires a rank_desc with at least two entries; without rankInfo or its level the
	 * certificate stays empty and says so. It is called from onCreate when fromAnswer is set, and
	 * from the network callback otherwise. For example, best_score 12, rank_desc[1] "85" and level
	 * "A" produce "...答对 12 道题，碾压  85%  的同学，荣获  A 荣誉证书。".
	 */
	private void bindRankData() {
		if (rankInfo == null || rankInfo.level == null) {
			ToastUtils.postToast("数据有误！");
			return;
		}
		// The level image needs rankInfo.level, which the guard above has already checked.
		Glide.with(this).load(rankInfo.level.level_img).into(levelImage);

		// The sentence is built from plain and highlighted parts. The six leading spaces indent
		// its first line, and the year comes from calendar.
		SpannableString prefix = new SpannableString("      您在" + calendar.get(Calendar.YEAR) + "抖音神曲六级考试中共答对");
		SpannableString score = new SpannableString(" " + rankInfo.best_score + " ");
		// Score, percentage and level share the highlight color #ffd925. Each is padded with
		// spaces so the colored value stands apart from the text around it.
		score.setSpan(new ForegroundColorSpan(Color.parseColor("#ffd925")), 0, score.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		SpannableString suffix = new SpannableString("道题，碾压");
		SpannableString percent = new SpannableString("  " + rankInfo.rank_desc.get(1) + "%  ");
		percent.setSpan(new ForegroundColorSpan(Color.parseColor("#ffd925")), 0, percent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		SpannableString other = new SpannableString("的同学，荣获");
		SpannableString level = new SpannableString("  " + rankInfo.level.level + "  ");
		level.setSpan(new ForegroundColorSpan(Color.parseColor("#ffd925")), 0, level.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		SpannableString tips = new SpannableString("荣誉证书。");
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(prefix).append(score).append(suffix).append(percent).append(other).append(level).append(tips);
		contentText.setText(builder);

		gradeText.setText(rankInfo.level.name);
		timeText.setText(rankInfo.level.time);

		// Enabling the cache last means a later getDrawingCache reflects the content just bound.
		container.setDrawingCacheEnabled(true);
	}

	/**
	 * Asks the server for the user's life count and restarts the quiz only when some is left. This
	 * callback does its work directly in onResponse, without runOnUiThread. Empty replies, replies
	 * that are not code 200 and JSONException make it do nothing.
	 */
	private void checkLifeAndRetry() {
		OkHttpClient client = TrustedHttpClients.getClient(this);
		String url = ApiUrls.buildUrl(ApiUrls.LIFE_INFO) + "&user_id=" + UserManager.getInstance().getUserInfo().getUser_id();
		LogUtil2.debug(TAG, url);
		Request request = new Request.Builder().url(url).build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final String json = response.body().string();
				if (!TextUtils.isEmpty(json)) {
					LogUtil2.debug(TAG, "resp:" + json);
					try {
						JSONObject jsonObject = new JSONObject(json);
						if (jsonObject.has("code")) {
							int code = jsonObject.optInt("code");
							if (code == 200 && jsonObject.has("data")) {
								String data = jsonObject.getString("data");
								if (!TextUtils.isEmpty(data)) {
									jsonObject = jsonObject.getJSONObject("data");
									// A life_num above 0 opens AnswerActivity with type 28 and
									// finishes this screen. For example, life_num 2 restarts,
									// while 0 or a missing key shows the wait-for-life toast.
									if (jsonObject.has("life_num") && jsonObject.optInt("life_num") > 0) {
										// 重新开始
										Intent intent = new Intent();
										intent.setClass(MyGradeForDouYinActivity.this, AnswerActivity.class);
										intent.putExtra("type", 28);
										startActivity(intent);
										finish();
									} else {
										ToastUtils.showToast("体力值恢复后继续！", Toast.LENGTH_SHORT);
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = new Intent();
		switch (id) {
			case R.id.close:
				// Close always opens StartThemeGameActivity, unlike the back key, which does so
				// only when fromAnswer is set. Both pass type 28.
				intent.setClass(MyGradeForDouYinActivity.this, StartThemeGameActivity.class);
				intent.putExtra("type", 28);
				startActivity(intent);
				finish();
				break;
			case R.id.again_layout:
				checkLifeAndRetry();
				break;
			case R.id.save_layout:
				// Saves the container's drawing cache, which bindRankData enables once data is
				// bound.
				FileUtils.saveBitmap(this, container.getDrawingCache());
				break;
			case R.id.share_layout:
				// Users whose getFrom() is 0 go to LoginActivity. For others the snapshot goes
				// through BitmapUtil.setCachedBitmap and not an intent extra, and
				// ShareForDouyinActivity starts with no extras.
				if(UserManager.getInstance().getUserInfo().getFrom()==0){
					intent.setClass(this, LoginActivity.class);
					startActivity(intent);
				}else {
					BitmapUtil.setCachedBitmap(container.getDrawingCache());
					intent.setClass(MyGradeForDouYinActivity.this, ShareForDouyinActivity.class);
					startActivity(intent);
				}
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is handled here only when fromAnswer is true. Returning true consumes the
		// press after opening StartThemeGameActivity. In every other case the default back
		// behaviour runs.
		if (fromAnswer) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				Intent intent = new Intent();
				intent.setClass(this, StartThemeGameActivity.class);
				intent.putExtra("type", 28);

				startActivity(intent);

				finish();

				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
