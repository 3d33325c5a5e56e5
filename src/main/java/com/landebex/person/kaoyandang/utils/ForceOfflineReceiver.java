/*
 * Logs the user out when told the account is in use elsewhere. It closes every tracked activity
 * and clears the login fields in GlobalConstantHolder. It then wipes the stored password but reads
 * and keeps the login name, opens the login screen prefilled with that name and shows a toast.
 */
package com.landebex.person.kaoyandang.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.landebex.person.kaoyandang.activities.LoginActivity;

/**
 * 接收MainActivity检查token失败时发出的FORCE_OFFLINE广播：账号已在别处登录，
 * 像设置界面的退出按钮一样注销当前用户并打开登录界面。
 */
public class ForceOfflineReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		GlobalConstantHolder.finishAll();
		GlobalConstantHolder.ifIsLoginedState = false;
		GlobalConstantHolder.USER_ID = null;
		GlobalConstantHolder.token = null;
		GlobalConstantHolder.allMajorNames = null;
		GlobalConstantHolder.allSubjectNames = null;
		GlobalConstantHolder.allSubjectIds = null;

		SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		String loginName = sharedPreferences.getString("loginName", null);
		sharedPreferences.edit().putString("password", null).commit();

		Intent toLogin = new Intent(context, LoginActivity.class);
		// The receiver's Context is not an activity, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		toLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		toLogin.putExtra("initialLoginName", true);
		toLogin.putExtra("loginName", loginName);
		context.startActivity(toLogin);
		Toast.makeText(context, "账号已在其他设备登录，请重新登录", Toast.LENGTH_LONG).show();
	}
}
