// Stand-in for the Tencent IM SDK: cached group info (type only).
package com.tencent.imsdk.ext.group;

public class TIMGroupCacheInfo {
}
