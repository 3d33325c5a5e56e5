/*
 * Switches between two tabs, mTongKao and mZhuanShu, each of which puts a new TongKao or ZhuanShu
 * fragment into R.id.fragments and marks its own tab selected; TongKao is shown on start. The
 * static mHandler and requestFailed let code without an activity reference close a progress dialog
 * and show a toast by posting that work to mHandler.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.fragments.TongKao;
import com.landebex.person.kaoyandang.fragments.ZhuanShu;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.TheApplication;

public class SearchActivity extends Activity implements View.OnClickListener{
	private ImageView mLastButton;
	private TextView mTongKao;
	private TextView mZhuanShu;
	private FragmentManager mFragmentManager;
	
	/**
	 * Created when the class is first loaded, so it is bound to the looper of the thread doing
	 * that; requestFailed runs its UI work there.
	 */
	public static Handler mHandler = new Handler();
	
	private void assignViews()
	{
		mLastButton = (ImageView)findViewById(R.id.lastButton);
		mLastButton.setOnClickListener(this);
		mTongKao = (TextView)findViewById(R.id.tongKao);
		mTongKao.setOnClickListener(this);
		mZhuanShu = (TextView)findViewById(R.id.zhuanShu);
		mZhuanShu.setOnClickListener(this);
		
		mFragmentManager = getFragmentManager();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		assignViews();
		init();
		GlobalConstantHolder.allActivities.add(this);
	}

	//初始化，即默认显示“通考”Fragment
	private void init() {
		mTongKao.setSelected(true);
		mZhuanShu.setSelected(false);
		Fragment tongKaoFrag = new TongKao();
		mFragmentManager.beginTransaction().replace(R.id.fragments, tongKaoFrag).commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) 
		{
		case R.id.lastButton:
			finish();
			break;
		//选择显示”通考“Fragment
		case R.id.tongKao:
			mTongKao.setSelected(true);
			mZhuanShu.setSelected(false);
			Fragment tongKaoFrag = new TongKao();
			// replace removes the fragment currently in R.id.fragments, and a new instance is made
			// on every click, even on the tab already selected.
			mFragmentManager.beginTransaction().replace(R.id.fragments, tongKaoFrag).commit();
			break;
		//选择显示”专属“Fragment
		case R.id.zhuanShu:
			mTongKao.setSelected(false);
			mZhuanShu.setSelected(true);
			Fragment zhuanShuFrag = new ZhuanShu();
			mFragmentManager.beginTransaction().replace(R.id.fragments, zhuanShuFrag).commit();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobalConstantHolder.allActivities.remove(this);
	}		

	/** 两个选择页的请求失败时：关闭其进度框，并提示原因 */
	public static void requestFailed(final ProgressDialog dialogProgress, final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The application context is used because this static method has no activity to
				// hand.
				dialogProgress.dismiss();
				Toast.makeText(TheApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
