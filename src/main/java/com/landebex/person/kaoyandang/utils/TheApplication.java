/*
 * Stores the application Context statically in onCreate. getContext returns null until the
 * application object is created.
 */
package com.landebex.person.kaoyandang.utils;

import android.app.Application;
import android.content.Context;

/**
 * 应用类，保存全局的 Context，供没有 Activity 的地方（Toast、网络检查）使用。
 */
public class TheApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
