/*
 * Shows the launch screen and, after a three-second delay, sends the user on. With no saved login
 * name or password it opens MainActivity directly. Otherwise it logs in again with the credentials
 * that LoginActivity stores in the "UserInfo" preferences. A Timer runs the check off the UI
 * thread, a second worker thread makes the network call, and each login outcome is posted back
 * with runOnUiThread. The activity adds itself to GlobalConstantHolder.allActivities on create,
 * and on destroy it removes itself and cancels the timer.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.utils.CheckInternetConnectivity;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.TheApplication;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchPager extends Activity {
	
	/** 本地SharedPreferences文件 */
	private SharedPreferences mSharedPreferences;

	/** 启动页的定时器，界面销毁时停止 */
	private Timer mTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalConstantHolder.allActivities.add(this);
		setContentView(R.layout.launch_pager);
		assignViews();
		init();
	}
	
	/** 控件的初始化 */
	private void assignViews() {
		// Same preferences file and keys ("loginName", "password") that LoginActivity writes after
		// a successful login, so a mismatch here would turn off automatic login.
		mSharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
	}

	private void init() {
		GlobalConstantHolder.initialAllDatas();
		// Kept in a field so onDestroy can cancel it; leaving within the 3000 ms delay discards
		// the pending task.
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						
						final String loginName = mSharedPreferences.getString("loginName", null);
						final String password = mSharedPreferences.getString("password", null);
						// A missing key yields null, which TextUtils.isEmpty treats as empty, so a
						// first launch with nothing saved takes the else branch straight to
						// MainActivity.
						if(!TextUtils.isEmpty(loginName) && !TextUtils.isEmpty(password)) {
							// Offline, no login is tried; the user lands on MainActivity with a
							// toast giving the reason.
							if(!CheckInternetConnectivity.isEnable()) {
								toMainWith("网络连接异常");
							} else {
								// The request runs on its own thread, and every result is handed
								// back to the UI thread before any view or activity change.
								new Thread(new Runnable() {
									@Override
									public void run() {
										JSONObject jsobj;
										try {
											jsobj = BaseDataService.userLogin(loginName, password);
											// 解析服务器返回的data数据
											int code = jsobj.getInt("code");
											// Code 100 stores the token globally, and ifDream
											// picks the next screen: 0 opens SelectSchoolActivity
											// with ifReturn false, 1 opens MainActivity, and both
											// receive userId.
											if(code == 100) {
												final String userId = jsobj.getString("userId");
												GlobalConstantHolder.token = jsobj.getString("token");
												final int ifDream = jsobj.getInt("ifDream");
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Intent toWhat = null;
														if(ifDream == 0) {
															toWhat = new Intent(LaunchPager.this, SelectSchoolActivity.class);
															toWhat.putExtra("userId", userId);
															toWhat.putExtra("ifReturn", false);
														} else if(ifDream == 1) {
															toWhat = new Intent(LaunchPager.this, MainActivity.class);
														}
														toWhat.putExtra("userId", userId);
														startActivity(toWhat);
														finish();
													}
												});
												// Set on the worker thread right after posting the
												// navigation, so the flag can be true before the
												// next screen starts.
												GlobalConstantHolder.ifIsLoginedState = true;
											} else if(code == 101){
												// Code 101 shows the server's "msg" text and opens
												// LoginActivity so the user can enter credentials
												// again.
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														try {
															Toast.makeText(TheApplication.getContext(), jsobj.getString("msg"), Toast.LENGTH_SHORT).show();
															Intent toLogin = new Intent(LaunchPager.this,
																	LoginActivity.class);
															startActivity(toLogin);
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												});
											} else {
												// Other codes, like the exceptions below, fall back
												// to MainActivity with a reason toast.
												toMainWith("服务器错误");
											}
										} catch (NetConnectionException e) {
											toMainWith("服务器错误");
											e.printStackTrace();
										} catch (JSONException e) {
											toMainWith("Json错误");
											e.printStackTrace();
										} catch(Exception e) {
											toMainWith("未知错误");
										}
									}
								}).start();
							}
						} else {
							Intent toMain = new Intent(LaunchPager.this,
									MainActivity.class);
							startActivity(toMain);
							finish();
						}
					}
				}, 3000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobalConstantHolder.allActivities.remove(this);
		mTimer.cancel();
	}

	/** 自动登录未成：提示原因，并进入主界面 */
	private void toMainWith(final String msg) {
		// Posted because every caller runs on a worker thread; the toast uses the application
		// context, which outlives this activity.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent toMain = new Intent(LaunchPager.this,
						MainActivity.class);
				startActivity(toMain);
				Toast.makeText(TheApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
