/*
 * Creates the singleton eagerly. init stores the application context rather than the one passed
 * in, so passing an Activity does not keep that Activity alive.
 */
package com.priratra.mozhao.service;

import android.content.Context;

import com.priratra.mozhao.util.LogUtil2;

/**
 * App-wide holder started first in App.onCreate; keeps the application context.
 */
public class ServiceManager {

    private static final String TAG = "ServiceManager";

    private static final ServiceManager instance = new ServiceManager();

    private Context context;

    public static ServiceManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        LogUtil2.debug(TAG, "init");
    }
}
