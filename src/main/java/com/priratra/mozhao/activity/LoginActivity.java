/*
 * Runs third-party sign-in for Weixin and QQ. Tapping a platform row asks UMShareAPI for that
 * platform's profile, and authListener copies the returned map into a WeixinInfo or QQinfo bean.
 * loginThirdParty posts openid, nickname, avatar and a numeric sex to the matching login endpoint,
 * and on code 200 stores user_id and token in the shared UserInfo from UserManager. fetchUserInfo
 * then uses those two values to load the full profile, persists it and either opens MainActivity
 * or closes. Both requests complete on OkHttp's callback thread and switch to runOnUiThread before
 * touching UserInfo or starting activities.
 */
package com.priratra.mozhao.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.priratra.mozhao.R;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.bean.QQinfo;
import com.priratra.mozhao.bean.Rank;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.bean.WeixinInfo;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.PreferenceUtil;
import com.priratra.mozhao.util.ScreenUtils;
import com.priratra.mozhao.util.ToastUtils;
import com.priratra.mozhao.util.TrustedHttpClients;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "LoginActivity";
	/**
	 * Close animations read from the theme in onCreate and applied in finish(). Either stays 0
	 * when the theme does not define it, and 0 means no animation for that side.
	 */
	protected int closeEnterAnim;
	protected int closeExitAnim;
	private ImageView cancelButton;
	private LinearLayout weixinLayout;
	private LinearLayout qqLayout;
	private TextView protocolHint;
	/**
	 * Read from the "setting" extra and defaults to 0. After a successful profile load, a value
	 * above 0 opens MainActivity and 0 just closes this screen.
	 */
	private int settingType;
	/**
	 * One listener serves both platforms. onComplete branches on the platform argument, so a
	 * profile from any other SHARE_MEDIA is logged and then ignored.
	 */
	private UMAuthListener authListener = new UMAuthListener() {
		@Override
		public void onStart(SHARE_MEDIA share_media) {
			LogUtil2.debug(TAG,"start");
		}

		// Runs when the SDK has returned the user's profile map. Parsing for each platform is
		// skipped entirely when data is null.
		@Override
		public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
			LogUtil2.debug(TAG,"onComplete");
			if(data != null) {
				// Builds a "key : value" line for every entry in the map so the whole profile can
				// be checked in the debug log.
				StringBuilder stringBuilder = new StringBuilder();
				for(String key: data.keySet()) {
					stringBuilder.append(key);
					stringBuilder.append(" : ");
					// token values are masked so they do not end up in the log
					stringBuilder.append(key.toLowerCase().contains("token") ? "***" : data.get(key));
					stringBuilder.append("\n");
				}
				LogUtil2.debug(TAG, stringBuilder.toString());
			}
			if(platform == SHARE_MEDIA.WEIXIN) {
				if(data != null) {
					WeixinInfo weixinInfo = new WeixinInfo();
					// Copies the map key by key, and keys not listed here are ignored. Only
					// expiration and expires_in are converted, with Long.parseLong, because the
					// bean stores them as longs.
					for(String key: data.keySet()) {
						if(key.equals("unionid")){
							weixinInfo.setUnionid(data.get(key));
						} else if(key.equals("screen_name")) {
							weixinInfo.setScreen_name(data.get(key));
						} else if(key.equals("city")) {
							weixinInfo.setCity(data.get(key));
						} else if(key.equals("accessToken")) {
							weixinInfo.setAccessToken(data.get(key));
						} else if(key.equals("refreshToken")) {
							weixinInfo.setRefreshToken(data.get(key));
						} else if(key.equals("gender")) {
							// Example: "男" sets 1, "女" sets 2, and an empty or missing value sets
							// 0. Any other non-empty text leaves the bean's gender at whatever it
							// already holds.
							String gender = data.get("gender");
							if(!TextUtils.isEmpty(gender)){
								if (gender.equals("男")){
									weixinInfo.setGender(1);
								} else if(gender.equals("女")){
									weixinInfo.setGender(2);
								}
							} else {
								weixinInfo.setGender(0);			//不明
							}
						} else if(key.equals("province")) {
							weixinInfo.setProvince(data.get(key));
						} else if(key.equals("openid")) {
							weixinInfo.setOpenid(data.get(key));
						} else if(key.equals("profile_image_url")) {
							weixinInfo.setProfile_image_url(data.get(key));
						} else if(key.equals("country")) {
							weixinInfo.setCountry(data.get(key));
						} else if(key.equals("iconurl")) {
							weixinInfo.setIconurl(data.get(key));
						} else if(key.equals("name")) {
							weixinInfo.setName(data.get(key));
						} else if(key.equals("uid")) {
							weixinInfo.setUid(data.get(key));
						} else if(key.equals("expiration")) {
							weixinInfo.setExpiration(Long.parseLong(data.get(key)));
						} else if(key.equals("language")) {
							weixinInfo.setLanguage(data.get(key));
						} else if(key.equals("expires_in")) {
							weixinInfo.setExpires_in(Long.parseLong(data.get(key)));
						}
					}

					if(weixinInfo != null) {
						// Weixin uses login type 1, sends both unionid and openid, and takes the
						// avatar from profile_image_url.
						loginThirdParty(1,weixinInfo.getUnionid(),weixinInfo.getOpenid(),weixinInfo.getName(),weixinInfo.getProfile_image_url(),weixinInfo.getGender());
					}
				}
			} else if(platform == SHARE_MEDIA.QQ) {
				if(data != null) {
					// QQinfo keeps every field as a string, gender included, so the numeric sex
					// has to be worked out separately below.
					QQinfo qqInfo = new QQinfo();
					for(String key: data.keySet()) {
						if(key.equals("is_yellow_vip")) {
							qqInfo.setIs_yellow_vip(data.get(key));
						} else if(key.equals("screen_name")) {
							qqInfo.setScreen_name(data.get(key));
						} else if(key.equals("msg")) {
							qqInfo.setMsg(data.get(key));
						} else if(key.equals("vip")) {
							qqInfo.setVip(data.get(key));
						} else if(key.equals("city")) {
							qqInfo.setCity(data.get(key));
						} else if(key.equals("accessToken")) {
							qqInfo.setAccessToken(data.get(key));
						} else if(key.equals("gender")) {
							qqInfo.setGender(data.get(key));
						} else if(key.equals("province")) {
							qqInfo.setProvince(data.get(key));
						} else if(key.equals("is_yellow_year_vip")) {
							qqInfo.setIs_yellow_year_vip(data.get(key));
						} else if(key.equals("openid")) {
							qqInfo.setOpenid(data.get(key));
						} else if(key.equals("yellow_vip_level")) {
							qqInfo.setYellow_vip_level(data.get(key));
						} else if(key.equals("profile_image_url")) {
							qqInfo.setProfile_image_url(data.get(key));
						} else if(key.equals("access_token")) {
							qqInfo.setAccess_token(data.get(key));
						} else if(key.equals("iconurl")) {
							qqInfo.setIconurl(data.get(key));
						} else if(key.equals("name")) {
							qqInfo.setName(data.get(key));
						} else if(key.equals("uid")) {
							qqInfo.setUid(data.get(key));
						} else if(key.equals("expiration")) {
							qqInfo.setExpiration(data.get(key));
						} else if(key.equals("expires_in")) {
							qqInfo.setExpires_in(data.get(key));
						} else if(key.equals("level")) {
							qqInfo.setLevel(data.get(key));
						} else if(key.equals("ret")) {
							qqInfo.setRet(data.get(key));
						}
					}
					if(qqInfo != null) {
						// sex starts at 0 and changes only on an exact match. For example, "女"
						// gives 2, while "" or any other text stays 0, which matches the Weixin
						// mapping.
						int sex = 0;
						if(!TextUtils.isEmpty(qqInfo.getGender())) {
							if(qqInfo.getGender().equals("男")) {
								sex = 1;
							} else if(qqInfo.getGender().equals("女")) {
								sex = 2;
							}
						}
						// QQ uses login type 2 with an empty unionid and sends iconurl as the
						// avatar rather than profile_image_url.
						loginThirdParty(2,"",qqInfo.getOpenid(),qqInfo.getName(),qqInfo.getIconurl(),sex);
					}
				}
			}
		}

		// Errors and cancellations are only logged. The screen stays open with no toast, so the
		// user can simply tap a platform again.
		@Override
		public void onError(SHARE_MEDIA share_media, int action, Throwable throwable) {
			LogUtil2.debug(TAG,"onError");
		}

		@Override
		public void onCancel(SHARE_MEDIA share_media, int action) {
			LogUtil2.debug(TAG,"onCancel");
		}
	};


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_layout);

		// On KitKat and later, the virtual_bar placeholder is made visible and given the virtual
		// bar's height, which reserves that much space at the bottom of the layout.
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT) {
			View virtualBar= findViewById(R.id.virtual_bar);
			virtualBar.setVisibility(View.VISIBLE);
			virtualBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					ScreenUtils.getVirtualBarHeight(this)));
		}

		// Resolving the animations takes two steps: first the theme's windowAnimationStyle
		// resource id, then the activity close animations read from that style. Each TypedArray is
		// recycled as soon as its values have been read.
		TypedArray typedArray = getTheme().obtainStyledAttributes(new int[]{
				android.R.attr.windowAnimationStyle
		});
		int windowAnimationStyleResId = typedArray.getResourceId(0, 0);
		typedArray.recycle();

		typedArray = getTheme().obtainStyledAttributes(windowAnimationStyleResId, new int[]{
			android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation
		});
		closeEnterAnim = typedArray.getResourceId(0, 0);
		closeExitAnim = typedArray.getResourceId(1, 0);
		typedArray.recycle();

		// A launch without the "setting" extra gives 0, so the screen simply closes after login.
		settingType = getIntent().getIntExtra("setting",0);
		cancelButton = (ImageView)findViewById(R.id.cancel);
		weixinLayout = (LinearLayout)findViewById(R.id.weixin_layout);
		qqLayout = (LinearLayout)findViewById(R.id.qq_layout);

		// Every clickable view here is routed through onClick, which tells them apart by view id.
		weixinLayout.setOnClickListener(this);
		qqLayout.setOnClickListener(this);

		protocolHint = (TextView) findViewById(R.id.protocol_hint);
		protocolHint.setOnClickListener(this);
		// The hint is a plain prefix followed by the underlined agreement name. The underline runs
		// from 0 to the span's own length (7 characters), so it covers only the name, and
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps it from growing if text is inserted at either edge.
		SpannableStringBuilder style = new SpannableStringBuilder();
		SpannableString span = new SpannableString("示例短视频协议");
		span.setSpan(new UnderlineSpan(), 0, "示例短视频协议".length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.append("注册表示您同意").append(span);
		protocolHint.setText(style);
		cancelButton.setOnClickListener(this);
	}

	private void loginWeixin() {
		String appId = "YOUR_WECHAT_APP_ID";

		final IWXAPI wxApi = WXAPIFactory.createWXAPI(this, appId, true);
		wxApi.registerApp(appId);
		if(wxApi.isWXAppInstalled()) {
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "wechat_sdk_demo";
			wxApi.sendReq(req);
		}
		finish();
	}



	@Override
	public void onClick(View v) {
		int id = v.getId();
		// This Intent is used only by the protocol_hint branch.
		Intent intent = new Intent();
		switch (id) {
			case R.id.cancel:
				finish();
				break;
			case R.id.weixin_layout:
				// getPlatformInfo starts the platform's authorization and profile fetch, and its
				// result comes back asynchronously through authListener.
				UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.WEIXIN, authListener);
				break;
			case R.id.qq_layout:
				UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.QQ, authListener);
				break;
			case R.id.protocol_hint:
				// Opens BaseWebActivity and passes the agreement address in the "url" extra.
				intent.putExtra("url", ApiUrls.PROTOCOL_URL);
				intent.setClass(LoginActivity.this, BaseWebActivity.class);
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	/**
	 * loginType 1 posts a Weixin form that includes unionid, and loginType 2 posts a QQ form
	 * without it. The login response then feeds fetchUserInfo, so a profile is only loaded after a
	 * successful login.
	 */
	public void loginThirdParty(final int loginType, String unionid, final String openid, final String nickname, final String avatar, final int sex) {
		OkHttpClient okHttpClient = TrustedHttpClients.getClient(this);
		Request request = null;
		if(loginType == 1) {
			FormBody requestBody = new FormBody.Builder()
				.add("unionid",unionid)
				.add("openid",openid)
				.add("nickname",nickname)
				.add("avatar",avatar)
				.add("sex",String.valueOf(sex))
				.build();
			LogUtil2.debug(TAG,"url:"+ApiUrls.getUrl(ApiUrls.WEIXIN_LOGIN));
			request = new Request.Builder()
				.url(ApiUrls.getUrl(ApiUrls.WEIXIN_LOGIN))
				.post(requestBody)
				.build();
		} else if(loginType ==2){
			FormBody requestBody = new FormBody.Builder()
				.add("openid",openid)
				.add("nickname",nickname)
				.add("avatar",avatar)
				.add("sex",String.valueOf(sex))
				.build();
			LogUtil2.debug(TAG,"openid:"+openid+"--nickname:"+nickname+"--avatar:"+avatar+"---sex:"+sex);
			LogUtil2.debug(TAG,"url:"+ApiUrls.getUrl(ApiUrls.QQ_LOGIN));
			request = new Request.Builder()
				.url(ApiUrls.getUrl(ApiUrls.QQ_LOGIN))
				.post(requestBody)
				.build();
		}

		// The call is enqueued, so this method returns immediately. A network failure only logs
		// and toasts a failure message, and the shared UserInfo is left unchanged.
		okHttpClient.newCall(request)
			.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					LogUtil2.debug(TAG,"resp:null");
					ToastUtils.postToast("注册失败！");
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					// The body is read on OkHttp's callback thread, because reading it performs
					// network I/O. Only the JSON handling and the UI work are posted to the main
					// thread.
					final String body = response.body().string();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LogUtil2.debug(TAG, "resp:" + body);
							if (!TextUtils.isEmpty(body)) {
								try {
									JSONObject jsonObject = new JSONObject(body);
									// The login counts as successful only when "code" is exactly
									// 200. An empty body, malformed JSON or any other code shows
									// the failure toast. When the code is 200 but "data" is
									// missing or empty, nothing happens and no toast is shown.
									if (jsonObject.has("code") && jsonObject.getInt("code") == 200) {
										if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
											JSONObject data = jsonObject.getJSONObject("data");
											// Fields are written into the single UserInfo instance
											// that UserManager holds, so fetchUserInfo and the
											// rest of the app see the same object.
											UserInfo userInfo = UserManager.getInstance().getUserInfo();
											if(loginType == 1) {
												userInfo.setUser_id(data.optLong("user_id", 0));
												userInfo.setToken(data.optString("token", ""));
												userInfo.setShow_id(data.optLong("show_id", 0));
												userInfo.setNickname(data.optString("nickname", ""));
												userInfo.setAvatar(data.optString("avatar", ""));
												userInfo.setSex(data.optInt("sex", 0));
												if (data.has("usersig")) {
													userInfo.setUsersig(data.getString("usersig"));
												}
												// The Weixin branch takes nickname and avatar from
												// the server response, while the QQ branch below
												// keeps the values that came from the SDK. Both
												// branches then chain to fetchUserInfo with the
												// user_id and token that were just stored.
												fetchUserInfo(loginType, (int) userInfo.getUser_id(), userInfo.getToken());
											} else if(loginType == 2) {
												userInfo.setUser_id(data.optLong("user_id", 0));
												userInfo.setToken(data.optString("token", ""));
												userInfo.setShow_id(data.optLong("show_id", 0));
												userInfo.setNickname(nickname);
												userInfo.setAvatar(avatar);
												userInfo.setSex(data.optInt("sex", 0));
												if (data.has("usersig")) {
													userInfo.setUsersig(data.getString("usersig"));
												}
												fetchUserInfo(loginType, (int) userInfo.getUser_id(), userInfo.getToken());
											}
										}

									} else {
										ToastUtils.postToast("注册失败！");
									}
								} catch (JSONException e) {
									e.printStackTrace();
									ToastUtils.postToast("注册失败！");
								}
							} else {
								ToastUtils.postToast("注册失败！");
							}
						}
					});
				}
		});
	}

	/**
	 * Must run only after loginThirdParty has filled in user_id and token, because this request
	 * authenticates with exactly those two values.
	 */
	private void fetchUserInfo(final int loginType, int user_id, String token) {


		LogUtil2.debug(TAG,"form:"+loginType+"---user_id:"+user_id);
		OkHttpClient okHttpClient = TrustedHttpClients.getClient(this);
		FormBody requestBody = new FormBody.Builder()
			.add("user_id",String.valueOf(user_id))
			.add("token",token)
			.build();
		LogUtil2.debug(TAG,ApiUrls.getUrl(ApiUrls.USER_INFO));
		Request request = new Request.Builder()
			.url(ApiUrls.getUrl(ApiUrls.USER_INFO))
			.post(requestBody)
			.build();
		okHttpClient.newCall(request)
			.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					LogUtil2.debug(TAG,"resp:null");
					ToastUtils.postToast("获取用户信息失败！");
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					final String body = response.body().string();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LogUtil2.debug(TAG, "resp:" + body);
							if (!TextUtils.isEmpty(body)) {
								try {
									JSONObject jsonObject = new JSONObject(body);
									if (jsonObject.has("code") && jsonObject.getInt("code") == 200) {
										if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
											JSONObject data = jsonObject.getJSONObject("data");
											UserInfo userInfo = UserManager.getInstance().getUserInfo();
											userInfo.setTag_id(data.optInt("tag_id",0));
											// nickname, avatar and usersig are overwritten only
											// when the response contains them, so the values set
											// at login survive otherwise. Most other fields are
											// replaced with 0 or "" when they are absent.
											if(data.has("nickname")){
												userInfo.setNickname(data.getString("nickname"));
											}
											if(data.has("avatar")){
												userInfo.setAvatar(data.getString("avatar"));
											}
											if(data.has("usersig")){
												userInfo.setUsersig(data.getString("usersig"));
											}
											userInfo.setType(data.optInt("type", 0));
											userInfo.setCoin(data.optString("coin", ""));
											userInfo.setActivity_bg(data.optString("activity_bg", ""));
											userInfo.setTag_id(data.optInt("tag_id", 0));
											userInfo.setReward(data.optInt("reward", 0));
											userInfo.setTime(data.optInt("time", 0));
											userInfo.setHealth_point(data.optInt("health_point", 0));
											userInfo.setRecover_time(data.optInt("recover_time", 0));
											userInfo.setHealth_total_time(data.optInt("health_total_time", 0));
											if (data.has("rank")) {
												// rank arrives as a nested JSON value; its string
												// form is turned into a Rank with gson.
												userInfo.setRank(gson.fromJson(data.getString("rank"), Rank.class));
											}
											userInfo.setSession_key(data.optString("session_key", ""));

											// The revive fields change only when their keys are
											// present, so any earlier values are kept when the
											// response omits them.
											if (data.has("revive_config_time")) {
												userInfo.setRevive_config_time(data.optInt("revive_config_time", 0));
											}
											if (data.has("revive_question_num")) {
												userInfo.setRevive_question_num(data.optInt("revive_question_num", 0));
											}

											// Records whether the session came from login type 1
											// (Weixin) or 2 (QQ).
											userInfo.setFrom(loginType);
											// The finished UserInfo is registered with UserManager
											// and saved as JSON under the "userInfo" preference
											// key.
											UserManager.setUserInfo(userInfo);
											PreferenceUtil.putString("userInfo", gson.toJson(userInfo));
											// When settingType is above 0, MainActivity is started
											// and this activity is not finished here. When it is
											// 0, finish() returns to the caller using the close
											// animations.
											if(settingType > 0) {
												Intent intent = new Intent();
												intent.setClass(LoginActivity.this,MainActivity.class);
												startActivity(intent);
											} else {
												finish();
											}

										}
									} else {
										ToastUtils.postToast("获取用户信息失败！");
									}
								} catch (JSONException e) {
									e.printStackTrace();
									ToastUtils.postToast("获取用户信息失败！");
								}
							} else {
								ToastUtils.postToast("获取用户信息失败！");
							}
						}

					});
				}
			});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result to UMShareAPI so that authorization flows which return through an
		// activity result can finish and reach authListener.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
		// The close animations read in onCreate are applied right after super.finish(), so every
		// way of leaving this screen uses the same transition.
		super.finish();
		overridePendingTransition(closeEnterAnim,closeExitAnim);
	}

}
