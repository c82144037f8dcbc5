// Stand-in for the Tencent IM SDK: SDK config, a plain holder.
package com.tencent.imsdk;

public class TIMSdkConfig {
    private final int sdkAppId;
    private boolean crashReport, logPrint;
    private TIMLogLevel logLevel;
    private String logPath;

    public TIMSdkConfig(int sdkAppId) {
        this.sdkAppId = sdkAppId;
    }

    public TIMSdkConfig enableCrashReport(boolean b) {
        crashReport = b;
        return this;
    }

    public TIMSdkConfig enableLogPrint(boolean b) {
        logPrint = b;
        return this;
    }

    public TIMSdkConfig setLogLevel(TIMLogLevel level) {
        logLevel = level;
        return this;
    }

    public TIMSdkConfig setLogPath(String path) {
        logPath = path;
        return this;
    }
}
