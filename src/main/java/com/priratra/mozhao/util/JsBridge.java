/*
 * Keeps a Context and a WebViewController for calls from web pages, and lets both go when
 * onDestroy runs.
 */
package com.priratra.mozhao.util;

import android.content.Context;

import com.priratra.mozhao.widgets.WebViewController;

/**
 * Object the web pages reach as "stub"; WebViewController registers it and calls onDestroy when
 * it is detached.
 */
public class JsBridge {

    private static final String TAG = "JsBridge";
    private Context context;
    private WebViewController controller;

    public JsBridge(Context context, WebViewController controller) {
        this.context = context;
        this.controller = controller;
    }

    /**
     * After this both fields are null, so the bridge no longer keeps the screen or its controller
     * reachable.
     */
    public void onDestroy() {
        context = null;
        controller = null;
    }
}
