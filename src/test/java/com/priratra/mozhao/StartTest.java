package com.priratra.mozhao;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.priratra.mozhao.activity.HomeActivity;
import com.priratra.mozhao.activity.SplashActivity;
import com.priratra.mozhao.application.App;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.util.PreferenceUtil;
import com.priratra.mozhao.widgets.CircleProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestCase {

    @Test
    public void launcherOpensTheHomeScreenWithItsTwoTabs() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        HomeActivity home = follow(splash, HomeActivity.class);
        assertEquals(2, ((ViewPager) home.findViewById(R.id.pager)).getAdapter().getCount());
        assertFalse(UserManager.getInstance().isLogin());
    }

    @Test
    public void savedUserIsRestoredAtTheNextStart() throws Exception {
        UserInfo user = loginAsQq("restored");
        PreferenceUtil.putString("userInfo", new com.google.gson.Gson().toJson(user));
        UserManager.setUserInfo(new UserInfo());
        App.getInstance().onCreate();
        HomeActivity home = follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), HomeActivity.class);
        assertTrue(UserManager.getInstance().isLogin());
        assertEquals(user.getUser_id(), UserManager.getInstance().getUser().getUser_id());
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void ringTakesTheRadiusItsLayoutGives() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_relive_answer_layout, null);
        CircleProgressBar ring = (CircleProgressBar) root.findViewById(R.id.count_down_bar);
        ring.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        float radius = 28 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        assertEquals((int) (radius * 2 * 1.075), ring.getMeasuredWidth());
    }
}
