/*
 * Logs the user in with a login name and password, and links to registration and password
 * recovery. onClick checks the fields and connectivity on the UI thread, shows a progress dialog,
 * and runs BaseDataService.userLogin on a worker thread. Result code 100 stores the token, saves
 * the credentials to the "UserInfo" preferences for LaunchPager's automatic login, and opens
 * MainActivity. Other codes and exceptions dismiss the dialog and show a toast. An incoming intent
 * can prefill the login name.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.utils.CheckInternetConnectivity;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.TheApplication;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	/** 用户名输入栏 */
	private EditText mInputGuest;
	
	/** 密码输入栏 */
	private EditText mInputPassword;
	
	/** 登录按钮 */
	private Button mLogin;
	
	/** 注册 */
	private TextView mToRegister;
	
	/** 找回密码 */
	private TextView mFindPassword;
	
	/** 本地SharedPreferences文件 */
	private SharedPreferences mSharedPreferences;
	
	/** 进度条 */
	private ProgressDialog mProgressDialog;
	
	/** 控件的初始化 */
	private void assignViews() {
		// Same file and keys that LaunchPager reads for automatic login.
		mSharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
		mInputGuest = (EditText) findViewById(R.id.inputGuest);
		mInputPassword = (EditText) findViewById(R.id.inputPassword);
		mLogin = (Button) findViewById(R.id.login);
		// All three clickable views share this activity as listener; onClick tells them apart by
		// view id.
		mLogin.setOnClickListener(this);
		mToRegister = (TextView) findViewById(R.id.toRegister);
		mToRegister.setOnClickListener(this);
		mFindPassword = (TextView) findViewById(R.id.findPassword);
		mFindPassword.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		GlobalConstantHolder.allActivities.add(this);
		assignViews();
		init();
	}
	
	/** 初始化 */
	private void init() {
		GlobalConstantHolder.initialAllDatas();
		/** 接收上一个activity传递过来的参数 */
		Intent intent = getIntent();
		// The caller must set "initialLoginName" to true along with "loginName" to prefill the
		// name field; without the flag, or without extras, both fields start empty.
		if(intent != null) {
			boolean initialLoginName = intent.getBooleanExtra("initialLoginName", false);
			/** 根据传入的参数初始化登录名 */
			if(initialLoginName) {
				String loginName = intent.getStringExtra("loginName");
				mInputGuest.setText(loginName);
				// setFocusable only makes the field able to take focus; it does not move the
				// cursor there.
				mInputPassword.setFocusable(true);
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.login: // 登录
			final String loginName = mInputGuest.getText().toString();
			final String pwd = mInputPassword.getText().toString();
			// An empty field stops here with a toast, and break leaves the switch before any
			// dialog or thread starts.
			if (TextUtils.isEmpty(loginName) || TextUtils.isEmpty(pwd)) {
				Toast.makeText(LoginActivity.this, "登录信息不完整", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			
			// Checked before the dialog is shown, so an offline attempt never leaves a dialog
			// open.
			if (!CheckInternetConnectivity.isEnable()) {
				Toast.makeText(TheApplication.getContext(), "网络连接异常",
						Toast.LENGTH_SHORT).show();
				break;
			}
			
			// Each branch of the worker thread below dismisses this dialog on the UI thread; a new
			// branch must do the same or the dialog stays on screen.
			mProgressDialog = ProgressDialog
					.show(LoginActivity.this, "", "登录中..");
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					JSONObject jsobj;
					try {
						jsobj = BaseDataService.userLogin(loginName, pwd);
						// 解析服务器返回的data数据
						int code = jsobj.getInt("code");
						if(code == 100) {
							// On success the token goes to the shared holder before MainActivity
							// is started with the userId extra.
							final String userId = jsobj.getString("userId");
							GlobalConstantHolder.token = jsobj.getString("token");
							GlobalConstantHolder.finishAll();
							Intent toMain = new Intent(LoginActivity.this,
									MainActivity.class);
							toMain.putExtra("userId", userId);
							startActivity(toMain);
							finish();
							GlobalConstantHolder.ifIsLoginedState = true;
							// clear() removes everything else in "UserInfo", so only the latest
							// successful login's two keys remain; commit() writes synchronously on
							// this worker thread.
							SharedPreferences.Editor editor = mSharedPreferences.edit();
							editor.clear();
							editor.putString("loginName", loginName);
							editor.putString("password", pwd);
							editor.commit();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mProgressDialog.dismiss();
								}
							});
						} else if(code == 101){
							// Code 101 shows the server's "msg"; dismiss runs before getString, so
							// the dialog closes even if reading the message throws.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										mProgressDialog.dismiss();
										Toast.makeText(LoginActivity.this, jsobj.getString("msg"), Toast.LENGTH_SHORT).show();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
						} else {
							// Any code other than 100 or 101 is reported as a server error.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mProgressDialog.dismiss();
									Toast.makeText(TheApplication.getContext(), "服务器错误", Toast.LENGTH_SHORT).show();
								}
							});
						}
					} catch (NetConnectionException e) {
						// A network failure gets the same "server error" toast as an unknown code;
						// only JSON problems get their own message.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mProgressDialog.dismiss();
								Toast.makeText(TheApplication.getContext(), "服务器错误", Toast.LENGTH_SHORT).show();
							}
						});
						e.printStackTrace();
					} catch (JSONException e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mProgressDialog.dismiss();
								Toast.makeText(TheApplication.getContext(), "Json错误", Toast.LENGTH_SHORT).show();
							}
						});
						e.printStackTrace();
					} catch(Exception e) {
						// The last catch covers any other exception thrown in the thread, so the
						// dialog is still dismissed.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mProgressDialog.dismiss();
								Toast.makeText(TheApplication.getContext(), "未知错误", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}).start();
			break;
		case R.id.toRegister: // 注册
			Intent toRegister = new Intent(this,
					RegisterActivity.class);
			// RegisterActivity receives its title text through the "titleName" extra.
			toRegister.putExtra("titleName", "新用户注册");
			startActivity(toRegister);
			break;
		case R.id.findPassword: // 找回密码
			Intent toFind = new Intent(this, FindPasswordActivity.class);
			startActivity(toFind);
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobalConstantHolder.allActivities.remove(this);
	}
}
