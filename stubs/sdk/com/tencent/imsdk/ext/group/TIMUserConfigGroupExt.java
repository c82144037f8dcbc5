// Stand-in for the Tencent IM SDK: group extension of the user config, a plain holder.
package com.tencent.imsdk.ext.group;

import com.tencent.imsdk.TIMUserConfig;

public class TIMUserConfigGroupExt extends TIMUserConfig {
    private boolean groupStorage;
    private TIMGroupAssistantListener assistantListener;

    public TIMUserConfigGroupExt(TIMUserConfig config) {
        super(config);
    }

    public TIMUserConfigGroupExt enableGroupStorage(boolean b) {
        groupStorage = b;
        return this;
    }

    public void setGroupAssistantListener(TIMGroupAssistantListener l) {
        assistantListener = l;
    }
}
