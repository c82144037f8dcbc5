package com.priratra.mozhao.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.priratra.mozhao.util.TrustedHttpClients;

import okhttp3.OkHttpClient;

public class HttpManager {
	private static final String TAG = "a";
	private static Context context;
	private  static Handler handler;
	private static OkHttpClient client;
	// Created during class initialization, so it sees the context only if it was set beforehand.
	private static HttpManager instance = new HttpManager();
	private HttpManager(){
		// The Handler is bound to the looper of whichever thread first initializes this class, not
		// necessarily the main thread.
		handler = new Handler(Looper.myLooper());
		client = TrustedHttpClients.getClient(context);
	}
	
	
	/**
	 * This only reaches the HTTP client if it is called before the class is first initialized.
	 * Later calls just replace the field.
	 */
	public static void setContext(Context context) {
		HttpManager.context = context;
	}
	
	public static HttpManager getInstance(){
		return instance;
	}
	
	public interface Callback {
		void onCallback();
	}
	
	public static void logEvent(String onEvent){
	}
	
	public static void release() {
	}


}
