package com.priratra.mozhao.dialog;

import android.os.Bundle;

/**
 * Dialog交互回调
 */

public interface DialogListener {
    /**
     * 结果返回
     * @param code 返回码
     * @param bundle 数据
     */
    void onResult(int code, Bundle bundle);


    /**
     * 关闭弹窗
     */
    void onClose();
}
