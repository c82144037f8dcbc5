// Stand-in for the Tencent IM SDK: group tips element (the relay sends none).
package com.tencent.imsdk;

public class TIMGroupTipsElem extends TIMElem {
    private final int tipsType;

    TIMGroupTipsElem(int tipsType) {
        super(TIMElemType.GroupTips);
        this.tipsType = tipsType;
    }

    public int getTipsType() {
        return tipsType;
    }
}
