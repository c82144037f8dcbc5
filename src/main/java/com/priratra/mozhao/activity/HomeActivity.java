/*
 * Runs the main screen: a two-page ViewPager with videos at index 0 and mine at index 1, plus a
 * bottom bar of three click areas. selectTab recolours the bar. selectTab, the page change
 * listener and the click handler all check UserManager's login state before allowing the mine
 * page, and open LoginActivity instead when the user is logged out. The middle publish area only
 * shows a toast. Pressing back twice within two seconds finishes the activity and calls App's
 * exitProcess.
 */
package com.priratra.mozhao.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratra.mozhao.R;
import com.priratra.mozhao.adapter.MainTabAdapter;
import com.priratra.mozhao.application.App;
import com.priratra.mozhao.fragment.HomeMineFragment;
import com.priratra.mozhao.fragment.HomeVideosFragment;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.util.ScreenUtils;
import com.priratra.mozhao.util.ToastUtils;

import java.util.ArrayList;

/**
 * App的主界面
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = HomeActivity.class.getSimpleName();

    /**
     * These indices must match the order in which the fragments are added to the adapter list in
     * onCreate.
     */
    private static final int TAB_HOME = 0;
    private static final int TAB_MINE = 1;


    private ViewPager pager;
    private RelativeLayout homeLayout;
    private RelativeLayout publishLayout;
    private RelativeLayout mineLayout;

    private ImageView homeIcon;
    private ImageView publishIcon;
    private ImageView mineIcon;

    private TextView homeText;
    private TextView publishText;
    private TextView mineText;

    private MainTabAdapter tabAdapter;

    private HomeVideosFragment videosFragment;
    private HomeMineFragment mineFragment;

    //底部虚拟按键区域
    private View virtualBar;

    /**
     * Starts at 0, so the first back press always exceeds the two second window and only shows the
     * toast.
     */
    private long lastBackPressTime;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_layout);

        // As on the other screens, the bottom strip is only shown and sized to the navigation bar
        // height on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            virtualBar = findViewById(R.id.virtual_bar);
            virtualBar.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.getNavigationBarHeight(this));
            virtualBar.setLayoutParams(params);
        }


        pager = (ViewPager) findViewById(R.id.pager);
        homeLayout = (RelativeLayout) findViewById(R.id.home_layout);
        publishLayout = (RelativeLayout) findViewById(R.id.publish_layout);
        mineLayout = (RelativeLayout) findViewById(R.id.mine_layout);
        homeIcon = (ImageView) findViewById(R.id.home_icon);
        publishIcon = (ImageView) findViewById(R.id.publish_icon);
        mineIcon = (ImageView) findViewById(R.id.mine_icon);
        homeText = (TextView) findViewById(R.id.home_txt);
        publishText = (TextView) findViewById(R.id.publish_txt);
        mineText = (TextView) findViewById(R.id.mine_txt);

        videosFragment = new HomeVideosFragment();
        mineFragment = new HomeMineFragment();

        // The order of this list defines the page indices: videos becomes TAB_HOME (0) and mine
        // becomes TAB_MINE (1).
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(videosFragment);
        fragments.add(mineFragment);
        tabAdapter = new MainTabAdapter(getSupportFragmentManager(), fragments);
        pager.setAdapter(tabAdapter);

        homeLayout.setOnClickListener(this);
        publishLayout.setOnClickListener(this);
        mineLayout.setOnClickListener(this);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                //选择到我的而且还没有登录时 回到首页
                if (position == TAB_MINE && !UserManager.getInstance().isLoggedIn()) {
                    // A swipe onto the mine page while logged out is pushed back to home. The
                    // selectTab call that follows still receives 1, so it opens the login screen
                    // without recolouring the bar.
                    pager.setCurrentItem(TAB_HOME);
                }
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // selectTab is called directly so the bar shows home as selected from the start, whether
        // or not the listener fires for this first page.
        pager.setCurrentItem(TAB_HOME);
        selectTab(TAB_HOME);
    }

    /**
     * 选择tab
     *
     * @param select 要选择的tab
     */
    private void selectTab(int select) {
        // Returning early leaves the icons and colours as they were, so the bar keeps showing the
        // previously selected tab while login is shown.
        if (select == TAB_MINE && !UserManager.getInstance().isLoggedIn()) {
            //当选择到我的时 如果没有登录则跳转登录界面
            Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
            startActivity(intent);
            return;
        }
        // The chosen tab gets its selected icon and the colour 0xff009bf1, and the other tab gets
        // its normal icon and 0xff9e9e9e. The publish area is never recoloured.
        switch (select) {
            case TAB_HOME:
                homeIcon.setImageResource(R.drawable.icon_home_selected);
                homeText.setTextColor(0xff009bf1);
                mineIcon.setImageResource(R.drawable.icon_mine_normal);
                mineText.setTextColor(0xff9e9e9e);
                break;
            case TAB_MINE:
                homeIcon.setImageResource(R.drawable.icon_home_normal);
                homeText.setTextColor(0xff9e9e9e);
                mineIcon.setImageResource(R.drawable.icon_mine_selected);
                mineText.setTextColor(0xff009bf1);
                break;

        }

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.home_layout:
                selectTab(TAB_HOME);
                pager.setCurrentItem(TAB_HOME);
                break;
            case R.id.publish_layout:
                ToastUtils.postToast("敬请期待！");
                break;
            case R.id.mine_layout:
                // A logged-out tap opens login without moving the pager, so the home page stays
                // current.
                if (!UserManager.getInstance().isLoggedIn()) {
                    //没有登录则跳转到登录界面 并且返回
                    Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    selectTab(TAB_MINE);
                    pager.setCurrentItem(TAB_MINE);
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the ACTION_DOWN of the back key is handled. Returning true consumes it, so the
        // default back handling does not finish the activity on the first press.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Example: last press recorded at 10000 ms. A press at 11500 gives a difference of
            // 1500, which is not above 2000, so the app exits. A press at 13000 gives 3000, so the
            // toast shows again and the timestamp is reset.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                ToastUtils.postToast("再按一次退出程序");
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
                App.getInstance().exitProcess();
            }
            return true;
        }
        // Every other key, and back key events other than ACTION_DOWN, get the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
