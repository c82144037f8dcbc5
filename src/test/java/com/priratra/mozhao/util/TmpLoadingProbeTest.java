package com.priratra.mozhao.util;

import android.support.v4.app.Fragment;

import com.priratra.mozhao.activity.TestActicity;
import com.priratra.mozhao.dialog.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TmpLoadingProbeTest {
    @Test
    public void probe() throws Exception {
        final TestActicity a = Robolectric.buildActivity(TestActicity.class).setup().get();
        a.showLoading();
        shadowOf(getMainLooper()).idle();
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(LoadingDialog.class.getName());
        assertNotNull(f);
        assertTrue(((LoadingDialog) f).isShowing2());
        Thread t = new Thread(new Runnable() { public void run() { a.hideLoading(); } });
        t.start(); t.join();
        shadowOf(getMainLooper()).idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag(LoadingDialog.class.getName()));
        assertTrue(DeviceUtil.isSmallScreen());
        System.out.println("PROBE status=" + ScreenUtils.getStatusBarHeight(a) + " nav=" + ScreenUtils.getNavigationBarHeight(a) + " size=" + AndroidUtil.getScreenSize() + " fmt=" + AndroidUtil.getFormatSize(1536));
    }
}
