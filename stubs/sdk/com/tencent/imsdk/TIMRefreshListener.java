// Stand-in for the Tencent IM SDK: refresh listener, a plain holder in TIMUserConfig.
package com.tencent.imsdk;

import java.util.List;

public interface TIMRefreshListener {
    void onRefresh();

    void onRefreshConversation(List<TIMConversation> conversations);
}
