/*
 * Registers a new account in two server round trips. Requesting a code makes a six-digit code on
 * the device, stores it with the phone it was made for, and sends both to the server, while a
 * one-second timer keeps the resend link disabled and counts down. The register button works only
 * while the agreement box is ticked. Its click checks the inputs in order: all filled, code and
 * phone equal the stored pair, email pattern, password rule, and matching passwords. A
 * non-cancelable dialog then asks the user to confirm the email, and confirming posts the account
 * on a worker thread; success saves the login name and password in the UserInfo preferences and
 * opens SelectSchoolActivity with the returned userId.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.utils.CheckInternetConnectivity;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.TheApplication;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;

import java.security.SecureRandom;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener{
	private ImageView mLastButton;
	private EditText mGuestRegister;
	private EditText mEmailRegister;
	private EditText mPasswordRegister;
	private EditText mAgainPasswordRegister;
	private CheckBox mAgreeProtocal;
	private Button mRegister;
	private EditText mYanzhengma;
	private TextView mGetYanzhengma;
	
	
	//time用于记录当前的时间，用实现重新获取验证码的倒计时
	private int time = 60;
	//记录验证码及其发往的手机号
	private static String verificationCode;
	/**
	 * The phone the current code was made for, so a code requested for one number is rejected when
	 * registering another; it is set before the request goes out, so it is kept even when sending
	 * fails.
	 */
	private String verificationPhone;
	//倒计时的定时器，界面销毁时停止
	private Timer timer;
	
	private void assignViews()
	{
		// verificationCode is static and lives beyond this screen, so it is cleared here; a code
		// from an earlier register screen can then never match.
		verificationCode = null;
		mLastButton = (ImageView)findViewById(R.id.lastButton);
		mLastButton.setOnClickListener(this);
		
		mGuestRegister = (EditText)findViewById(R.id.guest_register);
		mEmailRegister = (EditText)findViewById(R.id.email_register);
		mPasswordRegister = (EditText)findViewById(R.id.password_register);
		mAgreeProtocal = (CheckBox)findViewById(R.id.agreeProtocal);
		// The listener reads mRegister, which is assigned further down; this works because it only
		// fires on a later check change, after assignViews has returned.
		mAgreeProtocal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if(isChecked)
				{
					mRegister.setEnabled(true);
				}
				else
				{
					mRegister.setEnabled(false);
				}
			}
			
		});
		mRegister = (Button)findViewById(R.id.register);
		mRegister.setOnClickListener(this);
		mYanzhengma = (EditText)findViewById(R.id.yanzhengma);
		mAgainPasswordRegister = (EditText)findViewById(R.id.again_password_register);
		mGetYanzhengma = (TextView)findViewById(R.id.getYanzhengma);
		mGetYanzhengma.setOnClickListener(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		assignViews();
		init();
	}

	private void init() {
		// Added here and removed in onDestroy, so GlobalConstantHolder.allActivities holds this
		// screen only while it is alive.
		GlobalConstantHolder.allActivities.add(this);
		mRegister.setEnabled(false);//初始设置此按钮无法点击，只有当用户选择用户协议复选框时才可以点击
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//返回按钮，关闭当前界面
		case R.id.lastButton:
			finish();
			break;
		case R.id.getYanzhengma: 
			// Only emptiness and a length of exactly 11 are checked, so any 11 characters pass,
			// e.g. "12345678901" but not "1234567890".
			final String phone = mGuestRegister.getText().toString();
        	//验证手机号格式
        	if(TextUtils.isEmpty(phone)||phone.length()!=11) {
        		Toast.makeText(RegisterActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        		break;
        	}
        	//网络连接异常，弹出消息
        	if(!CheckInternetConnectivity.isEnable()) {
        		Toast.makeText(TheApplication.getContext(), "网络连接异常", Toast.LENGTH_SHORT).show();
        		break;
        	}
        	
        	//发送验证码，点击“更换验证码”后的倒计时完成前不予继续点击该按钮
			if(mGetYanzhengma.isClickable()) {
				//点击“更换验证码”后改为不可继续点击此按钮
				mGetYanzhengma.setClickable(false);					
				//生成6位验证码
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							StringBuilder randomCode = new StringBuilder();
							Random random = new SecureRandom();
							// Six independent draws of 0 to 9, so the code always has six
							// characters and may start with 0, e.g. draws 0, 4, 8, 2, 1, 3 give
							// "048213".
							for(int i=0;i<6;i++) {
								int number = random.nextInt(10);
								randomCode.append(number);
							}				
							//记录六位数验证码及其发往的手机号
							verificationPhone = phone;
							verificationCode = randomCode.toString();
							
							//服务器返回的信息
							JSONObject jsobj = BaseDataService.sendVerificationCode("message", phone, verificationCode);
							
							//获取状态值信息
							int code = jsobj.getInt("code");
							// Code 100 only logs; code 101 and both catch blocks set time to -1 so
							// the countdown resets on its next tick, while any other code leaves
							// the full countdown running.
							if (code == 100) {
								Log.d("ASD", "发送成功");				
							} else if (code == 101) {
								Log.d("ASD", "发送失败");						
								runOnUiThread(new Runnable(){

									@Override
									public void run() {
										Toast.makeText(RegisterActivity.this, "验证码发送失败", Toast.LENGTH_SHORT).show();
										//倒计时在下一秒结束，可重新获取验证码
										time = -1;
									}
									
								});
							}
						} catch (NetConnectionException e) {
							runOnUiThread(new Runnable(){

								@Override
								public void run() {
									Toast.makeText(RegisterActivity.this, "服务器错误", Toast.LENGTH_SHORT).show();
									//倒计时在下一秒结束，可重新获取验证码
									time = -1;
								}
								
							});
							e.printStackTrace();
						} catch (JSONException e) {
							runOnUiThread(new Runnable(){

								@Override
								public void run() {
									Toast.makeText(RegisterActivity.this, "Json错误", Toast.LENGTH_SHORT).show();
									//倒计时在下一秒结束，可重新获取验证码
									time = -1;
								}
								
							});
							e.printStackTrace();
						}
					}
				}).start();
				
				//倒计时60s，60s后（发送失败时为下一秒）才可以继续点击“获取验证码”， 以ms为单位
				timer = new Timer();
				// Ticks come every 1000 ms starting at once: they show 60 down to 0 (61 ticks),
				// and the next tick, finding time at -1, restores the text, sets time back to 60,
				// re-enables the link and cancels the timer, so a resend is possible after about
				// 61 s. Every read and write of time happens on the UI thread through
				// runOnUiThread.
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								if (time >= 0) {
									mGetYanzhengma.setText(time-- + "秒后可重新获取");
								} else {
									mGetYanzhengma.setText("重新获取验证码");
									//置time为60
									time = 60;
									//可以点击“重新获取验证码”
									mGetYanzhengma.setClickable(true);
									// The link is made clickable in the same UI-thread step that
									// cancels this timer, so a new timer is only created after the
									// old one has stopped.
									timer.cancel();
								}
							}
							
						});											
					}
					
				}, 0, 1000);
			}
			break;
		case R.id.register:
			//获取用户输入的手机号、邮箱、密码
			String guest = mGuestRegister.getText().toString();
			String yanzhengma = mYanzhengma.getText().toString();
			String email = mEmailRegister.getText().toString();
			String password = mPasswordRegister.getText().toString();
			String againPassword = mAgainPasswordRegister.getText().toString();
			
			//手机号、密码、邮箱有一个为空均会提示用户注册信息不完整
			if(TextUtils.isEmpty(guest)
					||TextUtils.isEmpty(password)
					||TextUtils.isEmpty(email)
					||TextUtils.isEmpty(yanzhengma)
					||TextUtils.isEmpty(againPassword)) {
				Toast.makeText(RegisterActivity.this, "注册信息不完整", Toast.LENGTH_SHORT).show();
				break;
			}
			
			//判断验证码是否正确，且是发往该手机号的
			if(!yanzhengma.equals(verificationCode) || !guest.equals(verificationPhone)) {
				// A null verificationCode, when no code was requested on this screen, never equals
				// the typed text, so this branch covers that case too.
				Toast.makeText(RegisterActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
			break;
			}
			
			//邮箱格式验证
			String emailStyle = "[\\w.-]+\\x40[\\w-]+(\\x2e[\\w-]+)+";
			Pattern pattern = Pattern.compile(emailStyle);
			Matcher matcher = pattern.matcher(email);
			if(!email.matches(emailStyle) || !matcher.matches()) {
				Toast.makeText(RegisterActivity.this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
				break;
			}
			
			//密码强度验证
			String passwordStyle = "\\w+";
			Pattern patternPassword = Pattern.compile(passwordStyle);
			Matcher matcherPassword = patternPassword.matcher(password);
			// \w+ allows only letters, digits and underscore, and at least six are required:
			// "abc_123" passes, while "abc12" (five characters) and "abc-123" (hyphen) fail.
			if(!matcherPassword.matches() || password.length()<6) {
				Toast.makeText(RegisterActivity.this, "请输入至少6位由字母和数字组成的密码", Toast.LENGTH_SHORT).show();
				break;
			}
			
			if(!password.equals(againPassword)) {
				Toast.makeText(RegisterActivity.this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
				break;
			}
			
			//弹框让用户再次确认邮箱地址是否正确
			new AlertDialog.Builder(RegisterActivity.this)
			.setCancelable(false)
			.setTitle("再次确认邮箱地址")
			.setMessage("仔细确认填写的邮箱地址\"" + email + "\"是否正确，以便日后找回密码！")
			.setPositiveButton("确认注册", new DialogInterface.OnClickListener(){

				// Runs on the UI thread when the user confirms; the network is checked before the
				// worker starts, and if it is down only a toast is shown.
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					//弹框触发的事件，完成注册功能，
					//保存手机号和密码，并跳转SelectSchoolActivity
					
					//网络未连接，弹出错误消息
					if(!CheckInternetConnectivity.isEnable()) {
						Toast.makeText(TheApplication.getContext(), "网络连接异常", Toast.LENGTH_SHORT).show();
					} else {
						new Thread(new Runnable() {							
							@Override
							public void run() {
								try {
									// The fields are read again rather than reused; the dialog is
									// non-cancelable, so they still hold the values that were
									// checked.
									String phoneNumber = mGuestRegister.getText().toString();
									String email = mEmailRegister.getText().toString();
									String password = mPasswordRegister.getText().toString();
									JSONObject jsobj = BaseDataService.userRegister(phoneNumber, email, password);
									Log.d("ASD", "zzz :  " + jsobj);
									int code = jsobj.getInt("code");
									// 100 means registered; 101 and 102 each toast a reason; any
									// other code ends the thread without a message.
									if (code == 100) {					
										//保存其手机号和密码
										SharedPreferences mSharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = mSharedPreferences.edit();
										// clear() wipes an earlier user's entries before the new
										// login name, password and isRegisterCompleted=false are
										// written; commit() blocks until written, and this runs
										// off the UI thread.
										editor.clear();
										editor.putString("loginName", phoneNumber);
										editor.putString("password", password);
										editor.putBoolean("isRegisterCompleted", false);
										editor.commit();
										
										//获取userId，并转到SelectSchoolActivity
										String userId = jsobj.getString("userId");
										Intent toSelectSchool = new Intent(RegisterActivity.this, SelectSchoolActivity.class);
										toSelectSchool.putExtra("ifReturn", false);
										toSelectSchool.putExtra("userId", userId);//传递userId
										startActivity(toSelectSchool);
										// Finishing takes this form out of the back stack, so
										// going back from SelectSchoolActivity does not return to
										// it.
										finish();//注册完成，销毁本界面
									} else if (code == 101) {
										//账号已注册
										runOnUiThread(new Runnable(){

											@Override
											public void run() {
												Toast.makeText(RegisterActivity.this, "该手机号已注册", Toast.LENGTH_SHORT).show();
											}
											
										});
									} else if (code == 102) {
										//邮箱已注册，请更换邮箱注册
										runOnUiThread(new Runnable(){

											@Override
											public void run() {
												Toast.makeText(RegisterActivity.this, "该邮箱已注册", Toast.LENGTH_SHORT).show();
											}
											
										});
									}
								} catch (NetConnectionException e) {
									runOnUiThread(new Runnable(){

										@Override
										public void run() {
											Toast.makeText(RegisterActivity.this, "服务器错误", Toast.LENGTH_SHORT).show();
										}
										
									});
									e.printStackTrace();
								} catch (JSONException e) {
									runOnUiThread(new Runnable(){

										@Override
										public void run() {
											Toast.makeText(RegisterActivity.this, "Json错误", Toast.LENGTH_SHORT).show();
										}
										
									});
									e.printStackTrace();
								}
							}
						}).start();
					}
				}
				
			}).setNegativeButton("重新填写", null).show();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobalConstantHolder.allActivities.remove(this);
		// timer exists only after a code was requested, hence the null check; cancelling stops
		// further ticks posting to this finished screen.
		if (timer != null) {
			timer.cancel();
		}
	}

}
