/*
 * Abstract fragment base that builds its view from the layout id a subclass supplies, prepares a
 * Gson instance and an asset typeface, then passes the fragment arguments to the subclass's
 * initData. Subclasses read views through findView and may use gson and typeface inside initData.
 * onResume and onPause report page start and end to the analytics SDK under the concrete class
 * name.
 */
package com.priratra.mozhao.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragment extends Fragment {
	private static final String TAG = "BaseFragment";
	private View rootView;
	protected Gson gson;
	protected Typeface typeface;
	
	
	protected BaseFragment() {
		
	}
	
	protected abstract int getLayoutId();
	
	protected abstract void initData(Bundle arguments);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView must be assigned before initData runs, because findView reads it.
		rootView = inflater.inflate(getLayoutId(), null);
		gson = new Gson();
		typeface = Typeface.createFromAsset(getActivity().getAssets(),"BitNano_v3_3.ttf");
		// Called last so that rootView, gson and typeface are all ready for the subclass.
		initData(getArguments());
		
		return rootView;
	}
	
	/**
	 * Valid only after onCreateView has set rootView.
	 */
	public final <T extends View> T findView( int id){
		return this.rootView.findViewById(id);
	}
	
	public void onBack(){
	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Any analytics failure is printed and swallowed so the lifecycle call still completes.
		try {
			MobclickAgent.onPageStart(this.getClass().getName()); //统计页面
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			MobclickAgent.onPageEnd(this.getClass().getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
