// Stand-in for the Tencent IM SDK: friendship settings, a plain holder.
package com.tencent.imsdk;

public class TIMFriendshipSettings {
}
