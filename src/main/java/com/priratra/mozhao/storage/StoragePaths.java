/*
 * Fixed paths on external storage: an app folder with video, font and crash subfolders. The paths
 * are built once when the class first loads, and no directories are created here.
 */
package com.priratra.mozhao.storage;

import android.os.Environment;

public class StoragePaths {

    public final static String PREFIX = "a";

    public final static String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mozhao";
    public final static String VIDEO_DIR = ROOT_DIR + "/video";
    public final static String FONT_DIR = ROOT_DIR + "/font";
    public final static String CRASH_DIR = ROOT_DIR + "/crash";
}
