// Stand-in for the Tencent IM SDK: conversation types (only the group one is used).
package com.tencent.imsdk;

public enum TIMConversationType {
    Group
}
