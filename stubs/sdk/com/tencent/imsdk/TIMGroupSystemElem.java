// Stand-in for the Tencent IM SDK: group system element (the relay sends none).
package com.tencent.imsdk;

public class TIMGroupSystemElem extends TIMElem {
    private final String groupId;

    TIMGroupSystemElem(String groupId) {
        super(TIMElemType.GroupSystem);
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }
}
