// Stand-in for the Tencent IM SDK: base of the message elements.
package com.tencent.imsdk;

public class TIMElem {
    private final TIMElemType type;

    protected TIMElem(TIMElemType type) {
        this.type = type;
    }

    public TIMElemType getType() {
        return type;
    }
}
