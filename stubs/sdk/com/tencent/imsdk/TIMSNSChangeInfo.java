// Stand-in for the Tencent IM SDK: friendship change info (type only).
package com.tencent.imsdk;

public class TIMSNSChangeInfo {
}
