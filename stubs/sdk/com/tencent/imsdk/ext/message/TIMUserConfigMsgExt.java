// Stand-in for the Tencent IM SDK: message extension of the user config, a plain holder.
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.TIMUserConfig;

public class TIMUserConfigMsgExt extends TIMUserConfig {
    private boolean storage, readReceipt;

    public TIMUserConfigMsgExt(TIMUserConfig config) {
        super(config);
    }

    public TIMUserConfigMsgExt enableStorage(boolean b) {
        storage = b;
        return this;
    }

    public TIMUserConfigMsgExt enableReadReceipt(boolean b) {
        readReceipt = b;
        return this;
    }
}
