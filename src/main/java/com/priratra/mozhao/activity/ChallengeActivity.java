/*
 * Shows a challenge screen for one of two challenge types, chosen by the "type" intent extra. It
 * fills the header with the cached user's avatar, name, best score and rank lines, then fetches
 * the top ranked users over HTTP and shows up to three avatars. onCreate binds the views and picks
 * the title and background by type, then calls showUserInfo and loadRankData. The network reply is
 * parsed on the UI thread and handed to showTopRanks. Clicks go through onClick to go back, save a
 * server-built challenge image to the gallery, share or log in, start answering while health
 * points remain, or open the rank list. The type field is passed as "type" to each screen started
 * from here and as tag_id in both server URLs.
 */
package com.priratra.mozhao.activity;

import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.reflect.TypeToken;
import com.priratra.mozhao.R;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.bean.Rank;
import com.priratra.mozhao.bean.RankUserInfo;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.storage.StoragePaths;
import com.priratra.mozhao.util.AndroidUtil;
import com.priratra.mozhao.util.DeviceUtil;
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

public class ChallengeActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = ChallengeActivity.class.getSimpleName();

    /**
     * Values for the "type" extra; the same number is sent to the server as tag_id.
     */
    public static final int TYPE_DAILY = 0;
    public static final int TYPE_WORLD_CUP = 1;

    private View virtualBar;
    private ImageView backView;
    private TextView titleView;
    private TextView placeholderText;
    private TextView titleHint;
    private CircleImageView avatar;
    private TextView nameView;
    private ImageView honorImage;
    private TextView scoreView;
    private TextView grade1View;
    private TextView grade2View;
    private TextView grade3View;
    private TextView grade4View;
    private ImageView contentBg;
    private RelativeLayout saveLayout;
    private RelativeLayout shareLayout;
    private TextView startText;
    private RelativeLayout rankLayout;
    private RelativeLayout firstLayout;
    private RelativeLayout secondLayout;
    private RelativeLayout thirdLayout;
    private CircleImageView firstAvatar;
    private CircleImageView secondAvatar;
    private CircleImageView thirdAvatar;

    /**
     * Set once in onCreate and read by showUserInfo, saveBackgroundImage and onClick; it is
     * TYPE_DAILY when the extra is absent.
     */
    private int type;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_challenge_layout);

        type = getIntent().getIntExtra("type", TYPE_DAILY);

        titleView = (TextView)findViewById(R.id.header_title);

        // On KitKat and later a spacer view as tall as the status bar is shown at the top of the
        // LinearLayout, pushing the rest of the layout down by that height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            virtualBar = findViewById(R.id.virtual_bar);
            virtualBar.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.getStatusBarHeight(this)
            );
            virtualBar.setLayoutParams(params);
        }

        // Must run before the type branch below, which writes into titleHint and contentBg.
        bindViews();

        // A type other than the two constants keeps the layout's own title, hint and background.
        if (type == TYPE_DAILY){
            titleView.setText("日常挑战赛");
            titleHint.setText("日常挑战赛排行榜");
            contentBg.setBackgroundResource(R.drawable.bg_challenge_content_dialy);
        }else if (type == TYPE_WORLD_CUP) {
            titleView.setText("世界杯挑战赛");
            titleHint.setText("世界杯好友排行榜");
            contentBg.setBackgroundResource(R.drawable.bg_challenge_content_worldcup);
        }

        // Runs after type is assigned, because showUserInfo branches on it.
        showUserInfo();

        loadRankData(type);
    }

    private void bindViews(){
        backView = (ImageView)findViewById(R.id.back);
        avatar = (CircleImageView)findViewById(R.id.avatar);
        nameView = (TextView)findViewById(R.id.name);
        honorImage = (ImageView)findViewById(R.id.honor);
        scoreView = (TextView)findViewById(R.id.score);
        grade1View = (TextView)findViewById(R.id.grade1);
        grade2View = (TextView)findViewById(R.id.grade2);
        grade3View = (TextView)findViewById(R.id.grade3);
        grade4View = (TextView)findViewById(R.id.grade4);
        contentBg = (ImageView)findViewById(R.id.content_bg);
        saveLayout = (RelativeLayout)findViewById(R.id.save_layout);
        shareLayout = (RelativeLayout)findViewById(R.id.share_layout);
        startText = (TextView)findViewById(R.id.start);
        rankLayout = (RelativeLayout)findViewById(R.id.rank_layout);
        titleHint = (TextView)findViewById(R.id.title_hint);
        firstLayout = (RelativeLayout)findViewById(R.id.first_layout);
        secondLayout = (RelativeLayout)findViewById(R.id.second_layout);
        thirdLayout = (RelativeLayout)findViewById(R.id.third_layout);
        firstAvatar = (CircleImageView)findViewById(R.id.first_avatar);
        secondAvatar = (CircleImageView)findViewById(R.id.second_avatar);
        thirdAvatar = (CircleImageView)findViewById(R.id.third_avatar);

        // customTypeface comes from BaseActivity and is applied to the score views only when
        // DeviceUtil reports that the system font is not used.
        if (!DeviceUtil.useSystemFont()){
            scoreView.setTypeface(customTypeface);
            grade2View.setTypeface(customTypeface);
        }

        backView.setOnClickListener(this);
        startText.setOnClickListener(this);
        saveLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        rankLayout.setOnClickListener(this);
    }

    /**
     * Every value comes from the UserInfo cached in UserManager; no request is made here.
     */
    private void showUserInfo(){
        UserInfo userInfo = UserManager.getInstance().getUserInfo();

        // Zero health points show the waiting text and the end background; onClick also starts no
        // challenge unless health points are above zero.
        if (userInfo.getHealth_point() == 0){
            startText.setText("体力值恢复后继续");
            startText.setBackgroundResource(R.drawable.bg_end);
        }else {
            startText.setText("开始挑战");
            startText.setBackgroundResource(R.drawable.bg_start);
        }

        // The 2dp ring is drawn only when there is an avatar URL to load; with no URL the border
        // width is set to 0.
        if (!TextUtils.isEmpty(userInfo.getAvatar())){
            avatar.setBorderWidth(AndroidUtil.dipToPx(this, 2.0F));
            Glide.with(this)
                    .load(userInfo.getAvatar())
                    .into(avatar);
        }else {
            avatar.setBorderWidth(AndroidUtil.dipToPx(this, 0.0F));
        }

        if (!TextUtils.isEmpty(userInfo.getNickname()))
            nameView.setText(userInfo.getNickname());

        // The two branches differ only in whether they read the daily_* or the activity_* fields
        // of Rank; every type other than TYPE_DAILY takes the second branch.
        if (type == TYPE_DAILY) {
            Rank rank = userInfo.getRank();
            if (rank != null){
                // The honor image is loaded from the btn_image field, but only when the rank
                // string is non-empty.
                if (!TextUtils.isEmpty(rank.getDaily_rank())){
                    Glide.with(this)
                            .load(rank.getDaily_btn_image())
                            .into(honorImage);
                }
                scoreView.setText(String.valueOf(rank.getDaily_best()));

                // The content list is read by position: index 0 goes to grade1View, index 1 to
                // grade2View and index 2 to grade4View.
                if (!TextUtils.isEmpty(rank.getDaily_content().get(0)))
                    grade1View.setText(rank.getDaily_content().get(0));

                // Index 1 is parsed as an integer. "5" is shown and makes grade3View visible,
                // while "0" hides grade3View and leaves grade2View's layout text unchanged.
                if (Integer.parseInt(rank.getDaily_content().get(1)) > 0){
                    grade2View.setText(rank.getDaily_content().get(1));
                    grade3View.setVisibility(View.VISIBLE);
                }else {
                    grade3View.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(rank.getDaily_content().get(2)))
                    grade4View.setText(rank.getDaily_content().get(2));
            }
        }else {
            // Same steps as the daily branch, using the activity_* fields.
            Rank rank = userInfo.getRank();
            if (rank != null){
                if (!TextUtils.isEmpty(rank.getActivity_rank())){
                    Glide.with(this)
                            .load(rank.getActivity_btn_image())
                            .into(honorImage);
                }
                scoreView.setText(String.valueOf(rank.getActivity_best()));

                if (!TextUtils.isEmpty(rank.getActivity_content().get(0)))
                    grade1View.setText(rank.getActivity_content().get(0));

                if (Integer.parseInt(rank.getActivity_content().get(1)) > 0){
                    grade2View.setText(rank.getActivity_content().get(1));
                    grade3View.setVisibility(View.VISIBLE);
                }else {
                    grade3View.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(rank.getActivity_content().get(2)))
                    grade4View.setText(rank.getActivity_content().get(2));
            }
        }
    }

    /**
     * Asks for the first three entries (num=3) of the given type for this user. The reply arrives
     * on an OkHttp background thread.
     */
    private void loadRankData(int type){

        OkHttpClient client = TrustedHttpClients.getClient(this);
        String url = ApiUrls.getUrl(ApiUrls.RANK_LIST) + "&tag_id=" + type + "&user_id=" +
                UserManager.getInstance().getUserInfo().getUser_id() + "&num=3";
        LogUtil2.debug(TAG, url);
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // The body is read on the background thread because string() does blocking
                        // I/O; only the finished text is passed to the UI thread.
                        final String body = response.body().string();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                LogUtil2.debug(TAG, "resp:" + body);
                                // Glide takes no destroyed activity, so a reply after the screen
                                // has closed is dropped.
                                if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                                    return;
                                }

                                // Only a reply shaped like {"code":200,"data":{"list":[...]}}
                                // reaches showTopRanks. Any other non-empty reply is dropped
                                // without a message; an empty body shows a toast.
                                if (!TextUtils.isEmpty(body)){
                                    try {
                                        JSONObject jsonObject = new JSONObject(body);
                                        if (jsonObject.has("code") && jsonObject.getInt("code") == 200){
                                            if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))){
                                                if (jsonObject.getJSONObject("data").has("list")){
                                                    // The gson instance from BaseActivity turns the list
                                                    // JSON into RankUserInfo objects through the
                                                    // TypeToken.
                                                    ArrayList<RankUserInfo> list = gson.fromJson(jsonObject
                                                                    .getJSONObject("data").getString("list"),
                                                            new TypeToken<ArrayList<RankUserInfo>>(){}.getType());
                                                    showTopRanks(list);
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // A parse error is only logged, and the podium views stay
                                        // hidden.
                                        e.printStackTrace();
                                    }
                                }else {
                                    ToastUtils.postToast("数据有误！");
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {

                    }
                });
    }

    /**
     * Shows one podium slot per entry, in list order: one entry shows the first slot, two show the
     * first two, three show all three. An empty list leaves every slot hidden.
     */
    private void showTopRanks(ArrayList<RankUserInfo> list){

        // A longer list is cut to its first three entries and copied into a new ArrayList; with 5
        // entries, indexes 0 to 2 are shown.
        if (list.size() > 3){
            list = new ArrayList<>(list.subList(0, 3));
        }

        if (list.size() == 1){
            firstLayout.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(list.get(0).getAvatar())
                    .into(firstAvatar);
        }else if (list.size() == 2){
            firstLayout.setVisibility(View.VISIBLE);
            secondLayout.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(list.get(0).getAvatar())
                    .into(firstAvatar);
            Glide.with(this)
                    .load(list.get(1).getAvatar())
                    .into(secondAvatar);
        }else if (list.size() == 3){
            firstLayout.setVisibility(View.VISIBLE);
            secondLayout.setVisibility(View.VISIBLE);
            thirdLayout.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(list.get(0).getAvatar())
                    .into(firstAvatar);
            Glide.with(this)
                    .load(list.get(1).getAvatar())
                    .into(secondAvatar);
            Glide.with(this)
                    .load(list.get(2).getAvatar())
                    .into(thirdAvatar);
        }
    }

    private void saveBackgroundImage(){
        // The image URL holds this user's id and the current type. Glide downloads it and hands
        // the result to the target below.
        String url = ApiUrls.getUrl(ApiUrls.CHALLENGE_IMAGE) + "&user_id=" + UserManager.getInstance().getUserInfo().getUser_id()
                + "&tag_id=" + type;
        LogUtil2.debug(TAG, url);

        // This toast is posted before the download starts; the completion toast comes from
        // onResourceReady.
        ToastUtils.postToast("下载中");

        Glide.with(this)
                .load(url)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {

                        ToastUtils.postToast("下载完成！");

                        // The drawable is cast to BitmapDrawable to reach the Bitmap that
                        // saveBitmap writes.
                        BitmapDrawable drawable = (BitmapDrawable)resource;
                        saveBitmap(drawable.getBitmap());
                    }
                });
    }

    /**
     * Writes the bitmap as a JPEG into the storage directory and adds it to the media gallery.
     */
    public void saveBitmap(Bitmap bitmap)  {

        // Creates the root directory when it is missing; mkdir makes only the last part of the
        // path.
        File rootDir = new File(StoragePaths.ROOT_DIR);
        if (!rootDir.exists()){
            rootDir.mkdir();
        }

        // The current time in milliseconds names the file, so each save gets its own file name.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(rootDir, fileName);
        FileOutputStream out = null;
        try{
            out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG quality setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

        }catch(FileNotFoundException e){
            // When the file cannot be opened, a failure toast is shown and the method returns
            // before the gallery steps. The finally block still runs, with out still null.
            e.printStackTrace();
            ToastUtils.postToast("保存失败");
            return;
        }catch(IOException e){
            e.printStackTrace();
        }finally{
            // Flush and close run whenever the stream was opened, including after an IOException.
            try {
                if (out != null){
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // Registers the written file with the MediaStore, using fileName as the title; a
            // FileNotFoundException here is only logged.
            MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The scan broadcast asks the media scanner to index the new file by its file URI.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // One Intent is created up front and filled by whichever branch starts a screen.
        Intent intent = new Intent();

        switch (id){
            case R.id.back:
                finish();
                break;
            case R.id.save_layout:
                saveBackgroundImage();
                break;
            case R.id.share_layout:
                // When getFrom() is 0, LoginActivity opens instead of ShareActivity; only
                // ShareActivity gets the type extra.
                if (UserManager.getInstance().getUserInfo().getFrom() == 0){
                    intent.setClass(this, LoginActivity.class);
                    startActivity(intent);
                }else {
                    intent.putExtra("type", type);
                    intent.setClass(this, ShareActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.start:
                // Does nothing when health points are zero, which matches the label set in
                // showUserInfo.
                if (UserManager.getInstance().getUserInfo().getHealth_point() > 0){
                    intent.setClass(this, AnswerActivity.class);
                    intent.putExtra("type", type);
                    startActivity(intent);
                }
                break;
            case R.id.rank_layout:
                intent.setClass(this, RankActivity.class);
                intent.putExtra("type", type);
                startActivity(intent);
                break;
        }
    }
}
