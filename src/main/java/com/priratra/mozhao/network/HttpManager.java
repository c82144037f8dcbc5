package com.priratra.mozhao.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.priratra.mozhao.util.TrustedHttpClients;

import okhttp3.OkHttpClient;

public class HttpManager {
	private static final String TAG = "HttpManager";
	private static Context context;
	private  static Handler handler;
	private static OkHttpClient client;
	// Created during class initialization, before any setContext call, so the client is built
	// by setContext instead.
	private static HttpManager instance = new HttpManager();
	private HttpManager(){
		// The Handler is bound to the looper of whichever thread first initializes this class, not
		// necessarily the main thread.
		handler = new Handler(Looper.myLooper());
	}
	
	
	/**
	 * Stores the context and builds the HTTP client with it.
	 */
	public static void setContext(Context context) {
		HttpManager.context = context;
		client = TrustedHttpClients.getClient(context);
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
