// Stand-in for the Tencent IM SDK: group member info (type only).
package com.tencent.imsdk;

public class TIMGroupMemberInfo {
}
