/*
 * Offers links to SelectSchoolActivity (with ifMain=false) and ModifyPasswordActivity, and a
 * log-out button. Log-out finishes the screens held by GlobalConstantHolder, opens LoginActivity
 * with the stored login name, then clears the user data kept in GlobalConstantHolder and the
 * UserInfo preferences.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;

public class SettingActivity extends Activity implements View.OnClickListener{
	private ImageView mLastButton;
	private RelativeLayout mBaokaoSetting;
	private RelativeLayout mModifyPassword;
	private Button mExitButton;
	
	private SharedPreferences mSharedPreferences;
	
	private void assignViews()
	{
		mSharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		
		mLastButton = (ImageView)findViewById(R.id.lastButton);
		mLastButton.setOnClickListener(this);
		mBaokaoSetting = (RelativeLayout)findViewById(R.id.baokaoSetting);
		mBaokaoSetting.setOnClickListener(this);
		mModifyPassword = (RelativeLayout)findViewById(R.id.modifyPassword);
		mModifyPassword.setOnClickListener(this);
		mExitButton = (Button)findViewById(R.id.exitButton);
		mExitButton.setOnClickListener(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		assignViews();
		GlobalConstantHolder.allActivities.add(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobalConstantHolder.allActivities.remove(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lastButton:
			finish();
			break;
		case R.id.baokaoSetting:
			Intent intent = new Intent(SettingActivity.this, SelectSchoolActivity.class);
			intent.putExtra("ifMain", false);
			startActivity(intent);
			break;
		case R.id.modifyPassword:
			Intent toModifyPassword = new Intent(SettingActivity.this, ModifyPasswordActivity.class);
			startActivity(toModifyPassword);
			break;
		case R.id.exitButton:
			//退出功能
			//finish()所有Activity
			GlobalConstantHolder.finishAll();
			//跳转登陆界面
			Intent toLogin = new Intent(SettingActivity.this, LoginActivity.class);
			toLogin.putExtra("initialLoginName", true);
			// The stored name is read before the preferences are cleared below; read afterwards it
			// would be null and the login screen would get no name.
			String loginName = mSharedPreferences.getString("loginName", null);
			if(loginName != null) {
				toLogin.putExtra("loginName", loginName);
			} 
			startActivity(toLogin);
			finish();
			
			//重置本地标志位、GlobalConstantHolder内的数据
			GlobalConstantHolder.ifIsLoginedState = false;
			// LoginActivity is created only after this click handler returns, so it already sees
			// these fields reset.
			GlobalConstantHolder.USER_ID = null;
			GlobalConstantHolder.allMajorNames = null;
			GlobalConstantHolder.allSubjectNames = null;
			GlobalConstantHolder.allSubjectIds = null;
								
			//清除本地数据
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			// clear() removes every UserInfo entry, including isRegisterCompleted; putting null
			// for loginName and password removes those keys too, so later reads get their
			// defaults.
			editor.clear();
			editor.putString("loginName", null);
			editor.putString("password", null);
			editor.commit();
			break;
		default:
			//do nothing
			break;
		}
	}

}
