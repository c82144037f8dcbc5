/*
 * Saves a bitmap as a gallery picture in one call.
 */
package com.priratra.mozhao.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.priratra.mozhao.storage.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Writes the bitmap as a JPEG under StoragePaths.ROOT_DIR, tells the media scanner so it shows
     * in the gallery, and toasts the outcome. Runs on the caller's thread.
     */
    public static void saveBitmap(Context context, Bitmap bitmap) {
        File dir = new File(StoragePaths.ROOT_DIR);
        dir.mkdirs();
        // The file is named by the current time in milliseconds, so saves made at different
        // moments do not clash.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            // The scan broadcast is sent after close so the scanner reads the finished file.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            LogUtil2.debug(TAG, "saved:" + file.getAbsolutePath());
            ToastUtils.postToast("保存成功");
        } catch (IOException e) {
            e.printStackTrace();
            // Any write failure ends here, and the user sees only a failure toast, with no path
            // reported.
            ToastUtils.postToast("保存失败");
        }
    }
}
