/*
 * Tracks which font files exist locally and downloads missing ones from a fixed base URL into
 * StoragePaths.FONT_DIR. The constructor seeds the list of names from that directory. downloadFont
 * checks the list and, if the name is absent, queues a task on a single-thread executor, so
 * downloads run one after another. A download that finishes posts a message to the Handler, which
 * appends the name to the list on the Handler's thread. hasFont reports a new font only after that
 * message is handled, so asking for the same name again before then queues a second download.
 */
package com.priratra.mozhao.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.priratra.mozhao.storage.StoragePaths;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FontManager {

    private static final String TAG = "FontManager";
    /** 服务器基础路径 */
    private static final String BASE_URL = "https://www.app-server.example/images/question/";
    /** 魏碑字体 */
    public static final String WEIBEI_FONT = "weibei.otf";
    /** 排行字体 */
    public static final String RANK_FONT = "rank.otf";
    /** 苹方 */
    public static final String PINGFANG_FONT = "PingFang.ttf";
    /** 苹方粗体 */
    public static final String PINGFANG_BOLD_FONT = "PingFang_Bold.ttf";
    /** BitNano字体 */
    public static final String BIT_NANO_FONT = "BitNano_v3_3.ttf";

    /**
     * Created when the class loads, so the directory scan and the Handler setup both happen at
     * first use of FontManager.
     */
    private static FontManager instance = new FontManager();
    /**
     * A Handler built without a Looper binds to the Looper of the thread creating it, which is the
     * thread that first loads this class. That thread must have a Looper, and handleMessage runs
     * there.
     */
    private Handler downloadHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            // Only messages carrying a non-empty "font" name are recorded.
            if (bundle != null && !TextUtils.isEmpty(bundle.getString("font", ""))) {
                if (downloadedFonts == null) {
                    downloadedFonts = new ArrayList<>();
                }
                downloadedFonts.add(bundle.getString("font", ""));
            }
        }
    };
    private ExecutorService executor;

    public static FontManager getInstance() {
        return instance;
    }

    private ArrayList<String> downloadedFonts;



    private FontManager() {
        // A single worker thread means submitted downloads run strictly in the order they were
        // queued.
        executor = Executors.newSingleThreadExecutor();
        downloadedFonts = new ArrayList<>();
        File file = new File(StoragePaths.FONT_DIR);
        // listFiles returns null when the path isn't a readable directory. The name of every entry
        // is recorded, so any file already in the folder counts as present.
        if (file.exists() && file.listFiles() != null && file.listFiles().length > 0) {
            File[] f = file.listFiles();
            for (int i = 0; i < f.length; i++) {
                downloadedFonts.add(f[i].getName());
            }
        }
    }

    /**
     * Exact, case-sensitive match by linear scan. A null name never matches, because equals(null)
     * is false.
     */
    public boolean hasFont(String fontName) {
        if (downloadedFonts != null && downloadedFonts.size() > 0) {
            for (int i = 0; i < downloadedFonts.size(); i++) {
                if (downloadedFonts.get(i).equals(fontName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void downloadFont(String fileName) {
        if (hasFont(fileName)) {
            return;
        }
        // The task is used only as a Runnable: the executor calls run() on its own worker, and the
        // Thread object itself is never started.
        executor.submit(new FontDownloadThread(downloadHandler, fileName));
    }


    private static class FontDownloadThread extends Thread{

        private Handler handler;
        private String fileName;

        public FontDownloadThread(Handler handler, String fileName) {
            this.handler = handler;
            this.fileName = fileName;
        }

        @Override
        public void run() {
            // Thread.run does nothing here, since no target Runnable was given.
            super.run();
            InputStream inputStream = null;
            OutputStream outputStream = null;
            File file = null;
            try {
                // The file name is appended to the base URL as is, and the same name is used for
                // the local file.
                URL url = new URL(BASE_URL + fileName);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Ten-second limits on connecting and on each blocking read. Exceeding either
                // throws an IOException.
                conn.setReadTimeout(10 * 1000);
                conn.setConnectTimeout(10 * 1000);
                conn.setRequestMethod("GET");
                // For an HTTP error status this throws an IOException before any local file is
                // chosen.
                inputStream = new BufferedInputStream(conn.getInputStream());
                File externalPath = new File(StoragePaths.FONT_DIR);
                if (!externalPath.exists()) {
                    // If the directory still can't be made, opening the output stream throws an
                    // IOException, and the catch drops the file.
                    externalPath.mkdirs();
                }
                file = new File(externalPath, fileName);
                outputStream = new FileOutputStream(file);
                // The response is copied in 2 KB chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[1024 * 2];
                int len = 0;
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // A download cut off part way is not kept, so it is neither recorded now nor
                // found in the font directory on a later launch.
                if (file != null) {
                    file.delete();
                    file = null;
                }
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // file is assigned only after the response stream has opened and is dropped again
                // if the copy fails, so a bad URL, a failed connection or a cut-off read posts no
                // message.
                if (file != null) {
                    // obtainMessage sets the Handler as the target, so sendToTarget delivers the
                    // name to handleMessage on the Handler's thread.
                    Message message = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString("font", fileName);
                    message.setData(bundle);
                    message.sendToTarget();
                }
            }
        }
    }
}
