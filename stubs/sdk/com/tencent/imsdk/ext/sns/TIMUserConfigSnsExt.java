// Stand-in for the Tencent IM SDK: friendship extension of the user config, a plain holder.
package com.tencent.imsdk.ext.sns;

import com.tencent.imsdk.TIMUserConfig;

public class TIMUserConfigSnsExt extends TIMUserConfig {
    private boolean friendshipStorage;
    private TIMFriendshipProxyListener proxyListener;

    public TIMUserConfigSnsExt(TIMUserConfig config) {
        super(config);
    }

    public TIMUserConfigSnsExt enableFriendshipStorage(boolean b) {
        friendshipStorage = b;
        return this;
    }

    public TIMUserConfigSnsExt setFriendshipProxyListener(TIMFriendshipProxyListener l) {
        proxyListener = l;
        return this;
    }
}
