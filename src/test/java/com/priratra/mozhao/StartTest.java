/*
 * Robolectric checks of app start and of two custom widgets, built on AppTestCase helpers such as
 * follow and loginAsQq. The start tests run SplashActivity and follow its forward to HomeActivity,
 * once with no saved user and once with a user stored under the "userInfo" preference. The widget
 * tests measure CircleProgressBar as its layout declares it and as built in code, and watch
 * AutoRotateRelativeLayout's rotation while frames are stepped by hand.
 */
package com.priratra.mozhao;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.Gson;
import com.priratra.mozhao.activity.HomeActivity;
import com.priratra.mozhao.activity.SplashActivity;
import com.priratra.mozhao.application.App;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.util.PreferenceUtil;
import com.priratra.mozhao.widgets.AutoRotateRelativeLayout;
import com.priratra.mozhao.widgets.CircleProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestCase {

    @Test
    public void launcherOpensTheHomeScreenWithItsTwoTabs() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash has already finished itself once setup returns, before its forward is
        // followed.
        assertTrue(splash.isFinishing());
        HomeActivity home = follow(splash, HomeActivity.class);
        assertEquals(2, ((ViewPager) home.findViewById(R.id.pager)).getAdapter().getCount());
        assertFalse(UserManager.getInstance().isLogin());
    }

    @Test
    public void savedUserIsRestoredAtTheNextStart() throws Exception {
        // The signed-in user is saved as JSON and the in-memory one is replaced by a blank
        // UserInfo, then App.onCreate runs again, so the user seen after start can only come from
        // the preference.
        UserInfo user = loginAsQq("restored");
        PreferenceUtil.putString("userInfo", new Gson().toJson(user));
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
        // The expected width is the layout's 28dp radius in pixels, doubled, scaled by 1.075 and
        // truncated; at density 1 that is (int) (56 * 1.075) = 60.
        float radius = 28 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        assertEquals((int) (radius * 2 * 1.075), ring.getMeasuredWidth());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ringBuiltWithAStyleAttributeDraws() {
        // A null AttributeSet and a zero default style go through the three-argument constructor;
        // the test only requires that measure, layout and draw on a native canvas complete without
        // throwing.
        CircleProgressBar ring = new CircleProgressBar(RuntimeEnvironment.getApplication(), null, 0);
        ring.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        ring.layout(0, 0, 100, 100);
        ring.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void spinningLayoutStopsOnceRemoved() {
        // With the choreographer paused, frames advance only through idleFor, so 30 steps of 16 ms
        // are about half a second of animation.
        ShadowChoreographer.setPaused(true);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        AutoRotateRelativeLayout spinner = new AutoRotateRelativeLayout(screen);
        screen.setContentView(spinner);
        for (int i = 0; i < 30; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        // Replacing the content view detaches the spinner; its angle is read after removal and
        // must stay exactly the same over 30 more frames.
        screen.setContentView(new View(screen));
        float angle = spinner.getRotation();
        assertTrue(angle > 0);
        for (int i = 0; i < 30; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        assertEquals(angle, spinner.getRotation(), 0f);
    }
}
