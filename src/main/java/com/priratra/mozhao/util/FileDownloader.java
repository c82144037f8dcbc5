/*
 * Each call queues a task on one shared worker thread, so downloads run in the order they were
 * requested. The listener is read only when the result reaches the main thread, so a listener set
 * after download but before the file finishes still hears of it.
 */
package com.priratra.mozhao.util;

import android.os.Handler;
import android.os.Looper;

import com.priratra.mozhao.storage.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads question videos into StoragePaths.VIDEO_DIR one at a time, off the main thread. The
 * listener hears of each finished file on the main thread; a failed download is only logged.
 */
public class FileDownloader {

    private static final String TAG = "FileDownloader";
    private static FileDownloader instance = new FileDownloader();
    /**
     * There is one worker thread, so a slow download delays every later one.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only one listener is held at a time: a new setListener replaces the old one, and null drops
     * results.
     */
    private DownloadListener listener;

    public interface DownloadListener {
        void onDownloadComplete(String url, String localPath);
    }

    public static FileDownloader getInstance() {
        return instance;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void download(final String url) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                File dir = new File(StoragePaths.VIDEO_DIR);
                dir.mkdirs();
                // The file name is the URL's hash in hex, so the same URL always writes to the
                // same file and a repeat download overwrites it.
                final File file = new File(dir, Integer.toHexString(url.hashCode()));
                try {
                    URLConnection conn = new URL(url).openConnection();
                    // Sets 10-second limits on connecting and on each read; a stall beyond them
                    // ends in the IOException branch.
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(10 * 1000);
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8 * 1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.close();
                    in.close();
                    // The result is posted only after both streams close, so the listener sees a
                    // complete file.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onDownloadComplete(url, file.getAbsolutePath());
                            }
                        }
                    });
                } catch (IOException e) {
                    LogUtil2.debug(TAG, "download failed:" + url + " " + e.getMessage());
                    // Removes any partly written file, and the listener is not called for a
                    // failure.
                    file.delete();
                }
            }
        });
    }
}
