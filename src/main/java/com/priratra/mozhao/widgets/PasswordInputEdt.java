/*
 * An EditText whose only addition is getPwd, which reads back what was typed.
 */
package com.priratra.mozhao.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 房间号输入框
 */
public class PasswordInputEdt extends EditText {

    public PasswordInputEdt(Context context) {
        super(context);
    }

    public PasswordInputEdt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the current text as a String, which is empty when nothing is entered.
     */
    public String getPwd() {
        return getText().toString();
    }
}
