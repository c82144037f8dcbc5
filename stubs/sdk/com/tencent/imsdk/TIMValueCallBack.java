// Stand-in for the Tencent IM SDK: callback of a send, with its result.
package com.tencent.imsdk;

public interface TIMValueCallBack<T> {
    void onError(int code, String desc);

    void onSuccess(T t);
}
