/*
 * Sets up process-wide services when the app starts and exposes static build and channel data.
 * attachBaseContext installs MultiDex before onCreate runs. onCreate stores the instance, then
 * starts the service manager, toasts, analytics and preferences. After that it restores the saved
 * user and configures sharing, so PreferenceUtil must be set up before initUserInfo reads from it.
 * Next it reads the version and manifest meta-data flags, and it starts sound and IM only in the
 * main process. The static getters return null or false until onCreate has filled them in.
 */
package com.priratra.mozhao.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.bugtags.library.Bugtags;
import com.google.gson.Gson;
import com.tencent.qalsdk.sdk.MsfSdkUtils;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.im.ImManager;
import com.priratra.mozhao.service.ServiceManager;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.PreferenceUtil;
import com.priratra.mozhao.util.SoundPlayer;
import com.priratra.mozhao.util.ToastUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;

public class App extends Application {

    public static final String TAG = "App";

    private static String versionName;
    private static String versionCode;
    private static boolean debugMode;
    private static boolean devMode;
    private static String channel;

    /**
     * Assigned at the start of onCreate; getInstance returns null before that point.
     */
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here so classes in secondary dex files can load before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        ServiceManager.getInstance().init(this);

        ToastUtils.init(this);
        UMConfigure.init(this, null, null, 1, null);
        PreferenceUtil.init(this);

        initUserInfo();
        initShareConfig();

        // If the package lookup fails, the version, flag and channel fields keep their defaults of
        // null or false.
        try {
            PackageInfo pkg = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pkg.versionName;
            versionCode = String.valueOf(pkg.versionCode);
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getBoolean returns false when the key is absent, so a missing flag counts as
            // off.
            debugMode = appInfo.metaData.getBoolean("DEBUG");
            devMode = appInfo.metaData.getBoolean("DEV");
            channel = appInfo.metaData.getString("UMENG_CHANNEL");

            // Either flag turns on crash reporting, analytics logging and LogUtil2 output.
            if (debugMode || devMode) {
                Bugtags.start("YOUR_BUGTAGS_APP_KEY", this, 2);
                UMConfigure.setLogEnabled(true);
                LogUtil2.setEnabled(true);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Only the main process loads sounds; the application info names the same process in
        // every process, so the running process is checked, as for IM below.
        if (MsfSdkUtils.isMainProcess(this)) {
            SoundPlayer.init(this);
        }

        if (MsfSdkUtils.isMainProcess(this)) {
            ImManager.init(this);
        }
    }

    /**
     * Reads the JSON stored under "userInfo", parses it into a UserInfo with Gson and hands it to
     * UserManager. A missing or empty string leaves UserManager untouched.
     */
    private void initUserInfo() {
        LogUtil2.debug(TAG, "init userinfo");
        String userInfoStr = PreferenceUtil.getString("userInfo");
        if (!TextUtils.isEmpty(userInfoStr)) {
            LogUtil2.debug(TAG, "init userinfo:" + userInfoStr);
            UserInfo userInfo = new Gson().fromJson(userInfoStr, UserInfo.class);
            UserManager.setUserInfo(userInfo);
        } else {
            LogUtil2.debug(TAG, "init userinfo:null");
        }
    }

    /**
     * Registers credentials for three share platforms, then requires authorization whenever user
     * info is fetched through sharing.
     */
    private void initShareConfig() {
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        PlatformConfig.setSinaWeibo("YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_APP_SECRET", "http://sns.whalecloud.com");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");

        UMShareConfig config = new UMShareConfig();
        config.isNeedAuthOnGetUserInfo(true);
        UMShareAPI.get(this).setShareConfig(config);
    }

    /**
     * Reflects only the DEBUG flag, not DEV.
     */
    public boolean isDebug() {
        return debugMode;
    }

    public String getVersionName() {
        return versionName;
    }

    public static String getVersionCode() {
        return versionCode;
    }

    public static String getChannel() {
        return channel;
    }

    /**
     * Lets analytics save its data before System.exit(0) ends the process; no code after this call
     * runs.
     */
    public void exitProcess() {
        MobclickAgent.onKillProcess(this);
        System.exit(0);
    }
}
