/*
 * Hosts the app's three bottom tabs and swaps a matching Fragment into contentContainer whenever a
 * tab is tapped. onCreate first runs assignViews, which records the screen size, prepares a login
 * prompt when the user is not logged in, copies the "userId" extra into
 * GlobalConstantHolder.USER_ID and binds the tabs. It then runs init, which sets up the image
 * loader and JPush, joins the global activity list, selects the first tab and, when a user id and
 * token both exist, checks the token every minute. A server code of 101 from that check broadcasts
 * a force-offline action and stops the polling. Back must be pressed twice within two seconds to
 * close every registered activity.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.data.Define;
import com.landebex.person.kaoyandang.fragments.GeRenZhongXinFragment;
import com.landebex.person.kaoyandang.fragments.ShiJuanTiKuFragment;
import com.landebex.person.kaoyandang.fragments.ShouYeFragment;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.JPushUtil;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;

import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
	// 分别定义三个RelativeLayout控件
	private RelativeLayout mShouYe;
	private RelativeLayout mShiJuanTiKu;
	private RelativeLayout mGeRenZhongXin;

	private FrameLayout mFrameLayout;
	
	/**
	 * Screen size in pixels, filled in assignViews and kept static so other classes can read it
	 * without a reference to this instance.
	 */
	public static float screenWidth;
	public static float screenHeight;
	// 创建变量用于记录上一次返回按键被按的时间
	private long lastBackPressedTime = 0;
	// 定义成员变量
	private Fragment mFragment;
	// 获得FragmentManager实例
	private FragmentManager mFragmentManager;

	// 静态Handler对象确保使用最外部类的变量
	public static Handler mHandler = new Handler();

	private View dialogView;
	// 定义跳转登录的对话框
	private TextView dialogToLogin;
	/**
	 * Public and static so the prompt can be reached outside this activity; the cancel and login
	 * buttons in its layout route to onClick.
	 */
	public static AlertDialog toLoginDialog;
	// 取消按钮
	private TextView dialogCancle;

	// 定时线程以不断检查token状态
	public static Timer timer;
	// 本活动创建的定时线程，活动销毁时停止
	private Timer ownTimer;

	// 存放用户是否没有通过年级专业直接进行答题的标志
	public static String savedSubject;
	public static String savedPaper;

	private void assignViews() {
		// A fresh Timer is created on every assignViews call and replaces the static one, and init
		// schedules the token check on it. onDestroy cancels the one this activity created.
		timer = new Timer();
		ownTimer = timer;
		mFrameLayout = (FrameLayout)findViewById(R.id.contentContainer);
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		// The dialog is built only when not logged in. show() creates its window, the buttons are
		// wired, and then it is made non-cancelable and dismissed straight away, so it stays
		// hidden at this point.
		if(!GlobalConstantHolder.ifIsLoginedState) {
			dialogView = View.inflate(MainActivity.this, R.layout.tologin_dialog, null);
			// setView方法可以把自定义的布局填充到Dialog中, 弹出对话框显示出来
			toLoginDialog = new AlertDialog.Builder(MainActivity.this).setView(dialogView).show();
			// 定义跳转登录的对话框
			dialogToLogin = (TextView)dialogView.findViewById(R.id.toLogin);
			dialogToLogin.setOnClickListener(this);
			// 取消按钮
			dialogCancle = (TextView)dialogView.findViewById(R.id.cancle);
			dialogCancle.setOnClickListener(this);
            toLoginDialog.setCancelable(false);
			toLoginDialog.dismiss();
		}
		// USER_ID is overwritten from the launching intent each time; if the extra is absent it
		// becomes null, and init then skips the token polling.
		if(getIntent() != null) {
			GlobalConstantHolder.USER_ID = getIntent().getStringExtra("userId");
		}

		// 分别获得RelativeLayout实例并设置点击监听器
		mShouYe = (RelativeLayout) findViewById(R.id.shouYe);
		mShouYe.setOnClickListener(this);
		mShiJuanTiKu = (RelativeLayout) findViewById(R.id.shiJuanTiKu);
		mShiJuanTiKu.setOnClickListener(this);
		mGeRenZhongXin = (RelativeLayout) findViewById(R.id.geRenZhongXin);
		mGeRenZhongXin.setOnClickListener(this);

		mFragmentManager = getFragmentManager();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		assignViews();
		init();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each time the activity becomes visible, the notice list held by ShiJuanTiKuFragment is
		// told to refresh; the null check skips this while that static list is not set.
		if (ShiJuanTiKuFragment.mNoticeList != null) {
			ShiJuanTiKuFragment.mNoticeList.startRefresh();
		}
	}

	private void init() {
		// 初始化图片加载器
		Define.initImageLoader(MainActivity.this);
		// 初始化JPush
		JPushInterface.init(getApplicationContext());

		// 加入活动列表中
		GlobalConstantHolder.allActivities.add(this);

		// 设置最开始被点击的值
		setSelected(mShouYe);
		// 设置初始碎片
		setContentFragment(mShouYe);
		// 开启定时线程以检查token状态
		if(!TextUtils.isEmpty(GlobalConstantHolder.USER_ID) && !TextUtils.isEmpty(GlobalConstantHolder.token)) {
			// Polling starts at once (delay 0) and repeats every 60 * 1000 ms, which is 60
			// seconds. Each tick hands the request to a new thread, so a slow check does not hold
			// up the Timer's own schedule.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								int code = BaseDataService.checkToken(GlobalConstantHolder.USER_ID, GlobalConstantHolder.token).getInt("code");
								// 100 leaves everything as it is. Only 101 forces logout, and any
								// other code is ignored until the next tick. The broadcast,
								// cancel() and the nulling of the static timer all run on the UI
								// thread.
								if(code != 100) {
									if(code == 101) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Intent intent = new Intent("com.landebex.person.kaoyandang.FORCE_OFFLINE");
												sendBroadcast(intent);
												timer.cancel();
												timer = null;
											}
										});
									}
								}
							} catch (NetConnectionException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			}, 0, 60 * 1000);
		}
	}

	/**
	 * 设置显示的碎片内容
	 * @param view 被点击的按钮
	 */
	private void setContentFragment(RelativeLayout view) {
		// Every switch creates a new fragment instance and replaces whatever occupies
		// contentContainer, so the previous state of a tab is not reused.
		switch (view.getId()) {
			case R.id.shouYe:
				// 创建碎片对象
				mFragment = new ShouYeFragment();
				// 配置FragmentTransaction并提交变更对象
				mFragmentManager.beginTransaction().replace(R.id.contentContainer, mFragment).commit();
				break;
			case R.id.shiJuanTiKu:
				// 创建成员变量碎片对象
				mFragment = new ShiJuanTiKuFragment();
				// 配置FragmentTransaction并提交变更对象
				mFragmentManager.beginTransaction().replace(R.id.contentContainer, mFragment).commit();
				break;
			case R.id.geRenZhongXin:
				mFragment = new GeRenZhongXinFragment();
				mFragmentManager.beginTransaction().replace(R.id.contentContainer, mFragment).commit();
				break;
			default:
				break;
		}
	}

	/**
	 * 用于设置被点击的项为被选中状态
	 * @param view 被点击的RelativeLayout的实例
	 */
	private void setSelected(RelativeLayout view) {
		// All three tabs are cleared first, so exactly one stays selected even when view was
		// already the selected one.
		mShouYe.setSelected(false);
		mShiJuanTiKu.setSelected(false);
		mGeRenZhongXin.setSelected(false);
		view.setSelected(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The cancel and login cases come from the dialog's buttons, which are wired only when
			// assignViews built the dialog for a user who is not logged in.
			case R.id.cancle: // 关闭登录对话框
				toLoginDialog.dismiss();
				break;
			// Tapping the tab that is already selected does nothing, so its fragment is not
			// rebuilt.
			case R.id.shouYe:
				// 若没有被点击过
				if(!mShouYe.isSelected()){
					// 设置选中状态
					setSelected(mShouYe);
					// 改变碎片
					setContentFragment(mShouYe);
				}
				break;
			case R.id.shiJuanTiKu:
				// 若没有被点击过
				if(!mShiJuanTiKu.isSelected()){
					// 设置选中状态
					setSelected(mShiJuanTiKu);
					// 改变碎片
					setContentFragment(mShiJuanTiKu);
				}
				break;
			case R.id.geRenZhongXin:
				// 若没有被点击过
				if(!mGeRenZhongXin.isSelected()){
					// 设置选中状态
					setSelected(mGeRenZhongXin);
					// 改变碎片
					setContentFragment(mGeRenZhongXin);
				}
				break;
			case R.id.toLogin: {
				// 打开登录界面
				Intent intent = new Intent(MainActivity.this, LoginActivity.class);
				startActivity(intent);
				toLoginDialog.dismiss();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * 重写退出方法以点击两次退出
	 */
	@Override
	public void onBackPressed() {
		// 记录此次点击
		Date date = new Date();
		long currentBackPressedTime = date.getTime(); // Returns the number of milliseconds since January 1, 1970, 00:00:00 GMT represented by this Date object.
		// Example: a press at 10,000 ms stores that time and shows the hint. A second press at
		// 11,500 ms gives 1,500 < 2,000 and closes every activity in the global list, while one at
		// 12,500 ms only restarts the window. The stored time starts at 0, so the first press
		// always shows the hint.
		if(currentBackPressedTime - lastBackPressedTime < 2000){
			// 再次恢复
			lastBackPressedTime = 0;
			// 退出程序
			GlobalConstantHolder.finishAll();
		} else {
			// 提示
			Toast.makeText(this, "再次点击退出", 2000).show();
			lastBackPressedTime = currentBackPressedTime;
		}
	}

	/**
	 * 活动销毁时从活动管理列表中删除，并停止本活动创建的定时线程
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobalConstantHolder.allActivities.remove(this);
		ownTimer.cancel();
	}

	/**
	 * 当切换用户时需要重新加载数据
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 clears the container's views and reloads the fragment for mGeRenZhongXin,
		// and 1 reloads the one for mShiJuanTiKu. The selected flags on the tabs are left
		// unchanged.
		switch (requestCode) {
			case 0: // 当前用户登录登出后重新加载数据
				mFrameLayout.removeAllViews();
				setContentFragment(mGeRenZhongXin);
				break;
			case 1: // 切换用户
				setContentFragment(mShiJuanTiKu);
				break;
			default:
				break;
		}
	}

	// 定义消息全局变量
	private static final String TAG = "JPush";
	private final static int MSG_SET_ALIAS = 1001;
	private final static int MSG_SET_TAGS = 1002;

	/**
	 * Replays alias or tag registration. MSG_SET_ALIAS carries a String alias and MSG_SET_TAGS a
	 * Set<String> of tags; each call passes null for the other value together with its matching
	 * callback.
	 */
	private final Handler mJPushHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_SET_ALIAS:
					Log.d(TAG, "Set alias in handler.");
					JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null, mAliasCallback);
					break;

				case MSG_SET_TAGS:
					Log.d(TAG, "Set tags in handler.");
					JPushInterface.setAliasAndTags(getApplicationContext(), null, (Set<String>) msg.obj, mTagsCallback);
					break;

				default:
					Log.i(TAG, "Unhandled msg - " + msg.what);
			}
		}
	};

	/**
	 * 0 is logged as success. 6002, which the log text treats as a timeout, queues the same alias
	 * again through mJPushHandler after 1000 * 60 ms, but only when JPushUtil reports a
	 * connection. Every other code is logged as an error. In all cases the log text is also shown
	 * as a toast.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
				case 0:
					logs = "Set tag and alias success";
					Log.i(TAG, logs);
					break;

				case 6002:
					logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
					Log.i(TAG, logs);
					if (JPushUtil.isConnected(getApplicationContext())) {
						mJPushHandler.sendMessageDelayed(mJPushHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
					} else {
						Log.i(TAG, "No network");
					}
					break;

				default:
					logs = "Failed with errorCode = " + code;
					Log.e(TAG, logs);
			}

			JPushUtil.showToast(logs, getApplicationContext());
		}

	};

	/**
	 * Same handling as mAliasCallback, except that the retry message is MSG_SET_TAGS carrying the
	 * returned tags.
	 */
	private final TagAliasCallback mTagsCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
				case 0:
					logs = "Set tag and alias success";
					Log.i(TAG, logs);
					break;

				case 6002:
					logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
					Log.i(TAG, logs);
					if (JPushUtil.isConnected(getApplicationContext())) {
						mJPushHandler.sendMessageDelayed(mJPushHandler.obtainMessage(MSG_SET_TAGS, tags), 1000 * 60);
					} else {
						Log.i(TAG, "No network");
					}
					break;

				default:
					logs = "Failed with errorCode = " + code;
					Log.e(TAG, logs);
			}

			JPushUtil.showToast(logs, getApplicationContext());
		}

	};
}
