// Stand-in for the Tencent IM SDK: callback of login/logout.
package com.tencent.imsdk;

public interface TIMCallBack {
    void onError(int code, String desc);

    void onSuccess();
}
