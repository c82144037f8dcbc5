// Stand-in for the Tencent IM SDK: new-message listener; one returning true ends the chain.
package com.tencent.imsdk;

import java.util.List;

public interface TIMMessageListener {
    boolean onNewMessages(List<TIMMessage> msgs);
}
