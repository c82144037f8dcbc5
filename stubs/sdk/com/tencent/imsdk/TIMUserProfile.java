// Stand-in for the Tencent IM SDK: user profile (type only).
package com.tencent.imsdk;

public class TIMUserProfile {
}
