// Stand-in for the Tencent IM SDK: connection listener, a plain holder in TIMUserConfig.
package com.tencent.imsdk;

public interface TIMConnListener {
    void onConnected();

    void onDisconnected(int code, String desc);

    void onWifiNeedAuth(String name);
}
