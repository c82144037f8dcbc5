/*
 * Shows a player's round results in a bottom dialog and handles the back, play-again, save-image
 * and share buttons. initView reads every displayed value from the argument Bundle: score, award,
 * best, new-record flag, heart flag, rank image, level name, a three-part grade sentence, and
 * either a list of surpassed users or a rank list. initView also copies KEY_TYPE into tagId.
 * downloadImage and reviveLife send tagId to the server, so they depend on initView having run
 * first. Play-again asks the user-life endpoint and restarts MainActivity only if lives remain.
 * Save loads a server-rendered result image, writes it as a JPEG and adds it to the gallery.
 */
package com.priratra.mozhao.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.priratra.mozhao.R;
import com.priratra.mozhao.activity.LoginActivity;
import com.priratra.mozhao.activity.MainActivity;
import com.priratra.mozhao.activity.ShareActivity;
import com.priratra.mozhao.adapter.RankResultAdapter;
import com.priratra.mozhao.adapter.RankResultSurpassAdapter;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.storage.StoragePaths;
import com.priratra.mozhao.util.AndroidUtil;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.ScreenUtils;
import com.priratra.mozhao.util.ToastUtils;
import com.priratra.mozhao.util.TrustedHttpClients;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * setWindowStyle makes the dialog non-cancelable, so the back, again and share handlers in onClick
 * are the only ways out of it.
 */
public class ResultSurpassDialog extends BaseBottomDialog implements View.OnClickListener {

    /**
     * Callers put these keys into the Bundle given to newInstance. KEY_CONTENT must hold at least
     * three strings: head text, a number string and tail text. KEY_OVERSTEP and KEY_RANK_LIST are
     * read with getSerializable and cast to a raw ArrayList.
     */
    public static final String KEY_CONTENT = "content";
    public static final String KEY_RANK_IMG = "rank_img";
    public static final String KEY_SCORE = "score";
    public static final String KEY_HEART = "heart";
    public static final String KEY_AWARD = "award";
    public static final String KEY_OVERSTEP = "overstep";
    public static final String KEY_RANK_LIST = "rank_list";
    public static final String KEY_HISTORY = "history";
    public static final String KEY_NEW_RECORD = "newRecord";
    public static final String KEY_LEVEL_NAME = "levelName";
    public static final String KEY_TYPE = "type";

    private static final String TAG = "ResultSurpassDialog";
    private View virtualBar;
    private TextView score;
    private TextView award;
    private TextView best;
    private TextView gradeText;
    private TextView surpassText;
    private TextView newRecord;
    private LinearLayout surpassLayout1;
    private CardView surpassLayout2;
    private RecyclerView friends1;
    private RecyclerView friends2;
    private ImageView heart;
    private CircleImageView avatar;
    private TextView nickname;
    private ImageView levelImage;
    private TextView levelName;
    private RelativeLayout againLayout;
    private RelativeLayout shareLayout;
    /**
     * Copied from KEY_TYPE in initView, and 0 when that key is absent. It is sent as tag_id for
     * the result image and as the "type" extra when restarting MainActivity.
     */
    private int tagId;

    /**
     * Builds the image URL, shows a progress toast and lets Glide fetch the image. Because
     * Glide.with(this) binds the request to this fragment, the request is cleared if the dialog
     * goes away before the image arrives. When the image is ready, its Bitmap is passed to
     * saveBitmap.
     */
    private void downloadImage() {
        String baseUrl = ApiUrls.buildUrl(ApiUrls.RESULT_IMAGE);
        // The query is appended with '&', so the string from buildUrl must already contain a query
        // part. For example, user 42 and tagId 3 give base + "&user_id=42&tag_id=3".
        String url = baseUrl + "&user_id=" + UserManager.getInstance().getUserInfo().getUser_id() + "&tag_id=" + tagId;
        LogUtil2.debug(TAG, url);
        Toast.makeText(getActivity(), "下载中...", Toast.LENGTH_SHORT).show();
        Glide.with(this)
                .load(url)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        Toast.makeText(getActivity(), "下载完成！", Toast.LENGTH_SHORT).show();
                        BitmapDrawable bd = (BitmapDrawable) resource;
                        Bitmap bm = bd.getBitmap();
                        // 保存图片
                        saveBitmap(bm);
                    }
                });

    }

    /**
     * Writes the bitmap as a full-quality JPEG into StoragePaths.ROOT_DIR. It then registers the
     * image with MediaStore and broadcasts a media scan for the file. If opening or writing the
     * stream fails, the method returns before either gallery step runs.
     */
    public void saveBitmap(Bitmap bm) {
        File folder = new File(StoragePaths.ROOT_DIR);
        if (!folder.exists()) {
            // mkdir creates only the last directory level. If it fails, the stream open below
            // throws FileNotFoundException, and nothing is added to the gallery.
            folder.mkdir();
        }
        // The name is the current time in milliseconds plus ".jpg", for example
        // "1234567890123.jpg". This name is also the gallery title passed to insertImage.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(folder, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            //通过io流的方式来压缩保存图片(保存的格式)
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            // The finally block runs even on the early returns in the catch blocks. It flushes and
            // closes the stream only if the stream was actually opened.
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        //把文件插入到系统图库
        try {
            // A FileNotFoundException here is only logged. The scan broadcast below still runs.
            MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        //保存图片后发送广播通知更新数据库
        Uri uri = Uri.fromFile(file);
        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    /**
     * Sends a GET to the user-life endpoint with the user id. The response is parsed on OkHttp's
     * background thread. Only a body with code 200, a non-empty "data" object and life_num > 0
     * leads to a restart. If "data" is present but life_num is missing or not above 0, a toast
     * says to continue once stamina recovers. Network failure, an empty body, another code or
     * missing "data" leave the dialog as it is, with no message.
     */
    private void reviveLife() {
        OkHttpClient client = TrustedHttpClients.getClient(getActivity());
        String baseUrl = ApiUrls.buildUrl(ApiUrls.USER_LIFE);
        String url = baseUrl + "&user_id=" + UserManager.getInstance().getUserInfo().getUser_id();
        LogUtil2.debug(TAG, url);
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads and consumes the whole body, so it can only be called once per
                // response.
                String resp = response.body().string();
                if (!TextUtils.isEmpty(resp)) {
                    LogUtil2.debug(TAG, "resp:" + resp);
                    try {
                        final JSONObject jsonObject = new JSONObject(resp);
                        if (jsonObject.has("code")) {
                            int code = jsonObject.optInt("code");
                            if (code == 200) {
                                // 成功
                                if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    if (data.has("life_num") && data.optInt("life_num") > 0) {
                                        // 重头游戏
                                        againLayout.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismiss();
                                                Intent intent = new Intent();
                                                intent.setClass(getActivity(), MainActivity.class);
                                                intent.putExtra("again", true);
                                                intent.putExtra("type", tagId);
                                                startActivity(intent);
                                            }
                                        });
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
    protected int getLayoutId() {
        return R.layout.dialog_result_surpass_layout;
    }

    /**
     * The arguments are stored with setArguments, so they survive recreation of the fragment.
     * initView uses the Bundle without a null check, so args must not be null.
     */
    public static ResultSurpassDialog newInstance(Bundle args) {
        ResultSurpassDialog dialog = new ResultSurpassDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // On KitKat and later, a spacer view is shown and sized to the height ScreenUtils reports
        // for the virtual bar, which keeps the buttons clear of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            virtualBar = findView(R.id.virtual_bar);
            virtualBar.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ScreenUtils.getVirtualBarHeight(getActivity()));
            virtualBar.setLayoutParams(layoutParams);
        }

        findView(R.id.back).setOnClickListener(this);

        avatar = (CircleImageView) findView(R.id.avatar);
        levelImage = (ImageView) findView(R.id.level);
        levelName = (TextView) findView(R.id.level_name);
        nickname = (TextView) findView(R.id.nickname);
        score = (TextView) findView(R.id.score);
        award = (TextView) findView(R.id.award);
        gradeText = (TextView) findView(R.id.grade_text);
        newRecord = (TextView) findView(R.id.newRecord);
        surpassLayout1 = (LinearLayout) findView(R.id.surpass_layout_1);
        surpassText = (TextView) findView(R.id.surpass);
        friends1 = (RecyclerView) findView(R.id.friends_1);
        surpassLayout2 = (CardView) findView(R.id.surpass_layout_2);
        friends2 = (RecyclerView) findView(R.id.friends_2);
        best = (TextView) findView(R.id.best);
        heart = (ImageView) findView(R.id.heart);
        againLayout = (RelativeLayout) findView(R.id.again_layout);
        shareLayout = (RelativeLayout) findView(R.id.share_layout);

        // typeface is not declared here and comes from the base class. It is applied only to the
        // score and award numbers.
        score.setTypeface(typeface);
        award.setTypeface(typeface);

        againLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        findView(R.id.save_layout).setOnClickListener(this);

        friends1.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        friends2.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        Bundle bundle = getArguments();
        // Several keys are read with a default, so a missing key shows 0, an empty level name or a
        // hidden view rather than failing.
        tagId = bundle.getInt(KEY_TYPE, 0);
        UserInfo user = UserManager.getInstance().getUserInfo();
        // When the user has no avatar, the bundled default image is used. A nickname that is
        // absent leaves the layout's own text in place.
        if (!TextUtils.isEmpty(user.getAvatar())) {
            Glide.with(getActivity()).load(UserManager.getInstance().getUserInfo().getAvatar()).into(avatar);
        } else {
            avatar.setImageResource(R.drawable.icon_default_avatar);
        }
        if (!TextUtils.isEmpty(user.getNickname())) {
            nickname.setText(user.getNickname());
        }
        score.setText(String.valueOf(bundle.getInt(KEY_SCORE, 0)));
        award.setText(String.valueOf(bundle.getInt(KEY_AWARD, 0)));
        // The "new record" label is shown only when KEY_NEW_RECORD is above 0, so callers pass a
        // count or flag as an int.
        if (bundle.getInt(KEY_NEW_RECORD, 0) > 0) {
            newRecord.setVisibility(View.VISIBLE);
        } else {
            newRecord.setVisibility(View.GONE);
        }
        ArrayList<String> dataList = bundle.getStringArrayList(KEY_CONTENT);
        String rankImage = bundle.getString(KEY_RANK_IMG);
        if (!TextUtils.isEmpty(rankImage)) {
            Glide.with(getActivity()).load(rankImage).into(levelImage);
        }
        levelName.setText(bundle.getString(KEY_LEVEL_NAME, ""));
        // Builds the grade sentence from the three strings. For example, ["beat ", "85", " of
        // players"] shows "beat 85% of players", with "85" drawn at 22 units converted by toPx and
        // "%" in the same color. If element 1 is exactly "0", the number and "%" are left out and
        // the result is "beat  of players". Any non-empty list needs all three elements.
        if (dataList != null && dataList.size() > 0) {
            SpannableStringBuilder spannable = new SpannableStringBuilder();
            SpannableString headText = new SpannableString(dataList.get(0));
            spannable.append(headText);
            if (!dataList.get(1).equals("0")) {
                SpannableString numberText = new SpannableString(dataList.get(1));
                ColorStateList cl = ColorStateList.valueOf(0xfffa9614);
                // The null family keeps the TextView's own font. Only the size and color change
                // for the number.
                numberText.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, AndroidUtil.toPx(getActivity(), 22.0F),
                        cl, null), 0, numberText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                spannable.append(numberText);
                SpannableString percentSign = new SpannableString("%");
                percentSign.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFA9614")), 0,
                        percentSign.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                spannable.append(percentSign);
            }
            spannable.append(new SpannableString(dataList.get(2)));
            gradeText.setText(spannable);
        }

        // The surpassed-users list takes priority. If it is non-empty, layout 1 shows the count
        // and that list, and the rank list is ignored. Otherwise a non-empty rank list shows the
        // card. If both lists are empty or absent, both sections stay hidden.
        ArrayList overstepUsers = (ArrayList) bundle.getSerializable(KEY_OVERSTEP);
        ArrayList rankUsers = (ArrayList) bundle.getSerializable(KEY_RANK_LIST);
        if (overstepUsers != null && overstepUsers.size() > 0) {
            surpassLayout1.setVisibility(View.VISIBLE);
            surpassLayout2.setVisibility(View.GONE);
            // The count is the number of surpassed users. For example, three entries display "3".
            surpassText.setText(String.valueOf(overstepUsers.size()));
            RankResultSurpassAdapter adapter = new RankResultSurpassAdapter(getActivity());
            adapter.setUsers(overstepUsers);
            friends1.setAdapter(adapter);
        } else if (rankUsers != null && rankUsers.size() > 0) {
            surpassLayout1.setVisibility(View.GONE);
            surpassLayout2.setVisibility(View.VISIBLE);
            RankResultAdapter adapter = new RankResultAdapter(getActivity());
            adapter.setUsers(rankUsers);
            friends2.setAdapter(adapter);
        } else {
            surpassLayout1.setVisibility(View.GONE);
            surpassLayout2.setVisibility(View.GONE);
        }

        // The heart icon appears only when KEY_HEART is above 0. KEY_HISTORY fills the best-score
        // text and defaults to 0.
        if (bundle.getInt(KEY_HEART, 0) > 0) {
            heart.setVisibility(View.VISIBLE);
        } else {
            heart.setVisibility(View.GONE);
        }
        best.setText(String.valueOf(bundle.getInt(KEY_HISTORY, 0)));
    }

    @Override
    protected void setWindowStyle(Dialog dialog) {
        Window window = dialog.getWindow();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = Math.round(AndroidUtil.getScreenSize().first);
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.dimAmount = 0.8F;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        Intent intent = new Intent();
        switch (id) {
            case R.id.back:
                dismiss();
                getActivity().finish();
                break;
            case R.id.again_layout:
                reviveLife();
                break;
            case R.id.save_layout:
                downloadImage();
                break;
            case R.id.share_layout:
                // A user whose from value is 0 is sent to LoginActivity. Anyone else opens
                // ShareActivity, with the same "type" value that initView read as KEY_TYPE and
                // with isAnswer set.
                if (UserManager.getInstance().getUserInfo().getFrom() == 0) {
                    intent.setClass(getActivity(), LoginActivity.class);
                    startActivity(intent);
                } else {
                    intent.putExtra("type", getArguments().getInt("type"));
                    intent.putExtra("isAnswer", true);
                    intent.setClass(getActivity(), ShareActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }
}
