// Stand-in for the Tencent IM SDK: group event listener, a plain holder in TIMUserConfig.
package com.tencent.imsdk;

public interface TIMGroupEventListener {
    void onGroupTipsEvent(TIMGroupTipsElem elem);
}
