package com.priratra.mozhao.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void netTypeFollowsTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(Utils.NetType.NO_NET, Utils.getNetType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(Utils.NetType.NO_NET, Utils.getNetType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(Utils.NetType.WIFI, Utils.getNetType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(Utils.NetType.MOBILE, Utils.getNetType());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void everyDipNameGivesTheSamePixels() {
        assertEquals(20, AndroidUtil.dipToPx(context, 10f));
        assertEquals(20, AndroidUtil.dip2px(context, 10f));
        assertEquals(20, AndroidUtil.dp2px(context, 10f));
        assertEquals(20, AndroidUtil.toPx(context, 10f));
        assertEquals(20, Utils.dipToPx(context, 10f));
    }

    @Test
    public void durationsAreClockTexts() {
        // MainActivity shows "00:00:00" itself when nothing is left, next to formatDuration(.., true).
        assertEquals("00:00:00", Utils.formatDuration(0, true));
        assertEquals("01:05:30", Utils.formatDuration(3930, true));
        assertEquals("01:30", Utils.formatTime(90, false));
    }

    @Test
    public void downloaderDeliversTheLocalCopyOnTheMainThread() throws Exception {
        File source = File.createTempFile("question", ".mp4");
        byte[] data = "not really a video".getBytes("UTF-8");
        FileOutputStream out = new FileOutputStream(source);
        out.write(data);
        out.close();
        final String url = source.toURI().toString();
        final String[] delivered = new String[2];
        final Thread[] thread = new Thread[1];
        FileDownloader.getInstance().setListener(new FileDownloader.DownloadListener() {
            @Override
            public void onDownloadComplete(String videoUrl, String localPath) {
                delivered[0] = videoUrl;
                delivered[1] = localPath;
                thread[0] = Thread.currentThread();
            }
        });
        FileDownloader.getInstance().download(url);
        for (int i = 0; i < 100 && delivered[1] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(delivered[1]);
        assertEquals(url, delivered[0]);
        assertSame(Looper.getMainLooper().getThread(), thread[0]);
        assertArrayEquals(data, Files.readAllBytes(new File(delivered[1]).toPath()));
    }
}
