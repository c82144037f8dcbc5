// Stand-in for the Tencent IM SDK: message extension; a message is read when this side sent it.
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.TIMMessage;

public class TIMMessageExt {
    private final TIMMessage msg;

    public TIMMessageExt(TIMMessage msg) {
        this.msg = msg;
    }

    public boolean isRead() {
        return msg.isRead();
    }
}
