/*
 * Shows a full-height quiz result card for the current user: avatar, nickname, score, award, grade
 * texts, level image, best score, and either the friends surpassed or a rank list. The data comes
 * from the newInstance arguments and from UserManager. The save button builds a result-image URL
 * from the user id and the stored type, loads it through Glide and passes the bitmap to
 * saveBitmap, which writes a JPEG and registers it with the media store. The share button sends a
 * user whose from value is 0 to LoginActivity and anyone else to ShareActivity, passing the type
 * along.
 */
package com.priratra.mozhao.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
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
import com.priratra.mozhao.activity.ShareActivity;
import com.priratra.mozhao.adapter.RankResultAdapter;
import com.priratra.mozhao.adapter.RankResultSurpassAdapter;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.storage.StoragePaths;
import com.priratra.mozhao.util.AndroidUtil;
import com.priratra.mozhao.util.LogUtil2;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ResultDialog extends BaseBottomDialog implements View.OnClickListener {
    private static final String TAG = "ResultDialog";
    private RelativeLayout shareLayout;
    private RelativeLayout saveLayout;
    private CircleImageView avatarView;
    private ImageView levelView;                //分数标签
    private TextView nicknameView;
    private TextView scoreView;
    private TextView awardView;
    private TextView grade1View;
    private TextView grade2View;
    private TextView grade3View;
    private TextView grade4View;
    private LinearLayout surpassLayout;
    private TextView surpassView;     //超过的人数
    private RecyclerView friendsView;
    private TextView bestView;        //历史最高分
    private ImageView heartView;

    /**
     * Read from KEY_TYPE in initView (default 0) and sent as the tag_id query value in
     * downloadImage.
     */
    private int type;       //业务类型

    public static final String KEY_TYPE = "type";
    public static final String KEY_SCORE = "score";
    public static final String KEY_AWARD = "award";
    public static final String KEY_HISTORY = "history";      //历史最高分
    /**
     * Both lists are Serializable ArrayLists handed straight to the adapters; when both are
     * non-empty, the overstep list is the one shown.
     */
    public static final String KEY_RANK_LIST = "rank_list";
    public static final String KEY_OVERSTEP_LIST = "overstep_list";
    /**
     * Any positive int under this key shows the heart image; zero or a missing value hides it.
     */
    public static final String KEY_SHOW = "show";
    /**
     * Read as a string list indexed 0 to 2: the first grade text, a numeric string for the second
     * grade, and the fourth grade text. A non-empty list therefore needs at least three entries,
     * with an integer at index 1.
     */
    public static final String KEY_CONTENT = "content";
    public static final String KEY_RANK_IMG = "rank_img";      //获得等级图片

    public static ResultDialog newInstance(Bundle args) {
        ResultDialog fragment = new ResultDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void setWindowStyle(Dialog dialog) {
        Window window = dialog.getWindow();
        dialog.setCanceledOnTouchOutside(false);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // setGravity at the end replaces the CENTER gravity stored in lp, so this full-width,
        // match-parent window is anchored at the bottom.
        lp.width = Math.round(AndroidUtil.getScreenSize().first);
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.dimAmount = 0.5f;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        avatarView = findView(R.id.avatar);
        levelView = findView(R.id.level);
        nicknameView = findView(R.id.nickname);
        scoreView = findView(R.id.score);
        awardView = findView(R.id.award);
        grade1View = findView(R.id.grade1);
        grade2View = findView(R.id.grade2);
        grade3View = findView(R.id.grade3);
        grade4View = findView(R.id.grade4);
        surpassLayout = findView(R.id.surpass_layout);
        surpassView = findView(R.id.surpass);
        friendsView = findView(R.id.friends);
        bestView = findView(R.id.best);
        heartView = findView(R.id.heart);
        saveLayout = findView(R.id.save_layout);
        shareLayout = findView(R.id.share_layout);
        // typeface comes from the base dialog; only the score and award numbers use it.
        scoreView.setTypeface(typeface);
        awardView.setTypeface(typeface);

        saveLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        // Horizontal, non-reversed layout, so friend avatars are laid out in a single row.
        friendsView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        Bundle bundle =  getArguments();
        type = bundle.getInt(KEY_TYPE, 0);

        UserInfo user = UserManager.getInstance().getUserInfo();
        // An empty avatar URL falls back to the default drawable, while an empty nickname leaves
        // whatever text the layout already has.
        if(!TextUtils.isEmpty(user.getAvatar())){
            Glide.with(getActivity())
                    .load(UserManager.getInstance().getUserInfo().getAvatar())
                    .into(avatarView);
        }else {
            avatarView.setImageResource(R.drawable.icon_default_avatar);
        }
        if(!TextUtils.isEmpty(user.getNickname())){
            nicknameView.setText(user.getNickname());
        }
        scoreView.setText(String.valueOf(bundle.getInt(KEY_SCORE, 0)));
        awardView.setText(String.valueOf(bundle.getInt(KEY_AWARD, 0)));

        ArrayList<String> content = bundle.getStringArrayList(KEY_CONTENT);
        String levelImgUrl = bundle.getString(KEY_RANK_IMG);
        if(!TextUtils.isEmpty(levelImgUrl)) {
            Glide.with(getActivity()).load(levelImgUrl).into(levelView);
        }
        if(content != null && content.size() > 0){
            if(!TextUtils.isEmpty(content.get(0)))
                grade1View.setText(content.get(0));
            // Example: content ["A","3","B"] gives grade1 "A", grade2 "3" with grade3 shown, and
            // grade4 "B"; with "0" at index 1, grade2 keeps its layout text and grade3 is hidden.
            if(Integer.parseInt(content.get(1))>0){
                grade2View.setText(content.get(1));
                grade3View.setVisibility(View.VISIBLE);
            }else{
                grade3View.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(content.get(2)))
                grade4View.setText(content.get(2));
        }

        ArrayList overstepList = (ArrayList) bundle.getSerializable(KEY_OVERSTEP_LIST);
        ArrayList rankList = (ArrayList)bundle.getSerializable(KEY_RANK_LIST);

        // Three cases: surpassed users show their count and the surpass adapter; otherwise the
        // rank list is shown with the count view hidden; otherwise the whole block is hidden.
        if (overstepList != null && overstepList.size() > 0){
            surpassLayout.setVisibility(View.VISIBLE);
            LogUtil2.debug(TAG, "user:" + overstepList.size());
            surpassView.setText(String.valueOf(overstepList.size()));
            friendsView.setVisibility(View.VISIBLE);
            RankResultSurpassAdapter adapter = new RankResultSurpassAdapter(getActivity());
            adapter.setUsers(overstepList);
            friendsView.setAdapter(adapter);
        } else if (rankList != null && rankList.size() > 0) {
            surpassLayout.setVisibility(View.VISIBLE);
            surpassView.setVisibility(View.GONE);
            friendsView.setVisibility(View.VISIBLE);
            RankResultAdapter adapter = new RankResultAdapter(getActivity());
            adapter.setUsers(rankList);
            friendsView.setAdapter(adapter);
        } else {
            surpassLayout.setVisibility(View.GONE);
        }

        int show = bundle.getInt(KEY_SHOW, 0);
        if(show > 0) heartView.setVisibility(View.VISIBLE);
        else heartView.setVisibility(View.GONE);

        // A missing history value is shown as 0.
        bestView.setText(String.valueOf(bundle.getInt(KEY_HISTORY, 0)));
    }

    private void downloadImage() {
        // The user_id and tag_id parts are appended with "&", so they extend a query string that
        // the RESULT_IMAGE URL must already contain.
        String url = ApiUrls.getUrl(ApiUrls.RESULT_IMAGE) + "&user_id=" + UserManager.getInstance().getUserInfo().getUser_id() + "&tag_id=" + type;
        LogUtil2.debug(TAG, url);
        Toast.makeText(getActivity(), "下载中", Toast.LENGTH_SHORT).show();
        // Glide.with(this) ties the load to this dialog's lifecycle; the "downloading" toast
        // appears before the request starts and the "done" toast appears once the image arrives.
        Glide.with(this).load(url).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                Toast.makeText(getActivity(), "下载完成！", Toast.LENGTH_SHORT).show();
                // The cast requires the loaded drawable to be a BitmapDrawable, since its Bitmap
                // is what gets saved.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                saveBitmap(bitmap);
            }
        });
    }

    /**
     * Writes the bitmap as a quality-100 JPEG named "<currentTimeMillis>.jpg" in
     * StoragePaths.ROOT_DIR. Once the file is written, it adds a copy to MediaStore and requests
     * a media scan so the gallery shows it; a file that cannot be written stops it there.
     */
    public void saveBitmap(Bitmap b){

        File folder = new File(StoragePaths.ROOT_DIR);
        if(!folder.exists()){
            // mkdir creates only the final directory; if it cannot be made, opening the stream
            // below throws FileNotFoundException and the method returns.
            folder.mkdir();
        }
        long dateTaken = System.currentTimeMillis();
        // The name is the current time in milliseconds, e.g. 1712 ms gives "1712.jpg".
        String fileName = dateTaken + ".jpg";
        File file = new File(folder,fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.JPEG,100,fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            // finally also runs on the early returns, flushing and closing any stream that was
            // opened before the method leaves.
            if(fos != null){
                try {
                    fos.flush();
                    fos.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            // insertImage adds a copy of the file to the media store, titled with the file name; a
            // FileNotFoundException here is only logged, and the scan broadcast below still runs.
            MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),file.getAbsolutePath(),fileName,null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The broadcast asks the media scanner to index the file written in ROOT_DIR itself,
        // separate from the copy inserted above.
        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(file)));

    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // One Intent is built up front and filled in only by the share branch.
        Intent intent = new Intent();
        switch (id){
            case R.id.save_layout:
                //保存
                downloadImage();
                break;
            case R.id.share_layout:
                //分享
                int from = UserManager.getInstance().getUserInfo().getFrom();
                // A from value of 0 opens LoginActivity and keeps this dialog open; any other
                // value opens ShareActivity and dismisses the dialog.
                if(from == 0){
                    intent.setClass(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
                else{
                    // "type" is the same key as KEY_TYPE, so this matches the value stored in the
                    // type field.
                    intent.putExtra("type",getArguments().getInt("type"));
                    intent.setClass(getActivity(), ShareActivity.class);
                    startActivity(intent);
                    dismiss();
                }
            default:
                break;
        }

    }


    @Override
    protected int getLayoutId() {
        return R.layout.dialog_result_layout;
    }
}
