/*
 * Reports whether an active network is connected. It uses the application context from
 * TheApplication so callers need no Context, which means TheApplication.onCreate must have run
 * first.
 */
package com.landebex.person.kaoyandang.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 检查网络是否可用。
 */
public class CheckInternetConnectivity {

	/** 有已连接的网络时返回 true */
	public static boolean isEnable() {
		ConnectivityManager manager = (ConnectivityManager) TheApplication.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
