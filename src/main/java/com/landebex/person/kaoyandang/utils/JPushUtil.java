/*
 * Two helpers for push callbacks: a connectivity check on a supplied Context, and a toast that is
 * posted to the main looper so it can be requested from any thread.
 */
package com.landebex.person.kaoyandang.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * JPush 回调里用的小工具。
 */
public class JPushUtil {

	/** 有已连接的网络时返回 true */
	public static boolean isConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 在主线程弹出短 Toast（回调可能来自其他线程） */
	public static void showToast(final String toast, final Context context) {
		// A Handler bound to the main looper queues the toast until the main thread runs it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
