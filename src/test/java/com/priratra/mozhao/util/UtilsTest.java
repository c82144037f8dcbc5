/*
 * Robolectric tests of two helpers in this package. The first writes a temp file, asks the
 * FileDownloader singleton to download its file: URL, and checks that the listener gets back the
 * same URL and a local copy with equal bytes, on the main thread. The second checks that
 * BitmapUtil rounds the corners of a cached 40x40 red bitmap.
 */
package com.priratra.mozhao.util;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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

    @Test
    public void downloaderDeliversTheLocalCopyOnTheMainThread() throws Exception {
        File source = File.createTempFile("question", ".mp4");
        byte[] data = "not really a video".getBytes("UTF-8");
        FileOutputStream out = new FileOutputStream(source);
        out.write(data);
        out.close();
        final String url = source.toURI().toString();
        // One-slot arrays let the anonymous listener hand its results back, since locals it
        // captures must be effectively final.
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
        // Waits at most 100 × 50 ms = 5 s, idling the main looper each round so that a callback
        // posted to it gets to run.
        for (int i = 0; i < 100 && delivered[1] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(delivered[1]);
        assertEquals(url, delivered[0]);
        assertSame(Looper.getMainLooper().getThread(), thread[0]);
        assertArrayEquals(data, Files.readAllBytes(new File(delivered[1]).toPath()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundedBitmapHasTransparentCorners() {
        Bitmap square = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        square.eraseColor(0xFFFF0000);
        BitmapUtil.setCachedBitmap(square);
        Bitmap rounded = BitmapUtil.createRoundedBitmap(10);
        // The >>> 24 keeps only the alpha byte. With radius 10, pixel (0, 0) lies outside the
        // corner arc and must be fully transparent, while (20, 20) stays opaque red.
        assertEquals(0, rounded.getPixel(0, 0) >>> 24);
        assertEquals(0xFFFF0000, rounded.getPixel(20, 20));
    }
}
