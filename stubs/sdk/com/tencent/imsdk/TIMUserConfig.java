// Stand-in for the Tencent IM SDK: user config, a plain holder; the ext configs copy it.
package com.tencent.imsdk;

public class TIMUserConfig {
    private TIMGroupSettings groupSettings;
    private TIMFriendshipSettings friendshipSettings;
    private TIMUserStatusListener userStatusListener;
    private TIMConnListener connListener;
    private TIMGroupEventListener groupEventListener;
    private TIMRefreshListener refreshListener;

    public TIMUserConfig() {
    }

    protected TIMUserConfig(TIMUserConfig c) {
        groupSettings = c.groupSettings;
        friendshipSettings = c.friendshipSettings;
        userStatusListener = c.userStatusListener;
        connListener = c.connListener;
        groupEventListener = c.groupEventListener;
        refreshListener = c.refreshListener;
    }

    public TIMUserConfig setGroupSettings(TIMGroupSettings s) {
        groupSettings = s;
        return this;
    }

    public TIMUserConfig setFriendshipSettings(TIMFriendshipSettings s) {
        friendshipSettings = s;
        return this;
    }

    public TIMUserConfig setUserStatusListener(TIMUserStatusListener l) {
        userStatusListener = l;
        return this;
    }

    public TIMUserConfig setConnectionListener(TIMConnListener l) {
        connListener = l;
        return this;
    }

    public TIMUserConfig setGroupEventListener(TIMGroupEventListener l) {
        groupEventListener = l;
        return this;
    }

    public TIMUserConfig setRefreshListener(TIMRefreshListener l) {
        refreshListener = l;
        return this;
    }
}
