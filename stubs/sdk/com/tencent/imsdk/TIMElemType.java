// Stand-in for the Tencent IM SDK: message element types.
package com.tencent.imsdk;

public enum TIMElemType {
    Text, GroupSystem, GroupTips
}
