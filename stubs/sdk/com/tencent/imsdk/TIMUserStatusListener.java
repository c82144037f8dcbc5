// Stand-in for the Tencent IM SDK: user status listener, a plain holder in TIMUserConfig.
package com.tencent.imsdk;

public interface TIMUserStatusListener {
    void onForceOffline();

    void onUserSigExpired();
}
