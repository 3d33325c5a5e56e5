/*
 * Keeps process-wide static state: a registry of open activities that screens add to and remove
 * from, and the logged-in user's data. finishAll closes everything in the registry.
 * initialAllDatas resets the user fields to null, zero or new empty lists.
 */
package com.landebex.person.kaoyandang.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 全局数据：打开着的活动列表和当前用户的数据。
 */
public class GlobalConstantHolder {

	/** 打开着的活动，各活动在 onCreate 加入、onDestroy 移除 */
	public static List<Activity> allActivities = new ArrayList<Activity>();

	/** 当前用户Id，未登录为 null */
	public static String USER_ID;
	/** 登录时服务器给的 token */
	public static String token;
	/** 是否已登录 */
	public static boolean ifIsLoginedState;

	/** 用户的专业名，每项键 "major"；第 0 项是 "所有科目" */
	public static List<Map<String, String>> allMajorNames = new ArrayList<Map<String, String>>();
	/** 与 allMajorNames 对齐的各专业科目，每项键 "subject"、"id" */
	public static List<List<Map<String, String>>> allSubjectNames = new ArrayList<List<Map<String, String>>>();
	public static List<String> allSubjectIds = new ArrayList<String>();

	/** 购买时送的兑换券的科目名，试卷题库页提示一次后清空 */
	public static String freeAdmissionSubjectName;

	/** 首页的答卷数、错题数和考研倒计时天数 */
	public static int totalTest;
	public static int wrongNumber;
	public static String countDown;

	/** 关闭所有打开着的活动 */
	public static void finishAll() {
		// Iterates over a copy, so removals from allActivities during the loop cannot cause a
		// ConcurrentModificationException. isFinishing skips activities already closing.
		for (Activity activity : new ArrayList<Activity>(allActivities)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		// Clearing empties the registry at once. Each activity's later remove in onDestroy then
		// finds nothing to remove.
		allActivities.clear();
	}

	public static void removeActivity(Activity activity) {
		allActivities.remove(activity);
	}

	/** 把用户数据恢复到未登录时的初始值 */
	public static void initialAllDatas() {
		USER_ID = null;
		token = null;
		ifIsLoginedState = false;
		// New empty lists rather than null, so code reading them after a reset sees size 0.
		allMajorNames = new ArrayList<Map<String, String>>();
		allSubjectNames = new ArrayList<List<Map<String, String>>>();
		allSubjectIds = new ArrayList<String>();
		freeAdmissionSubjectName = null;
		totalTest = 0;
		wrongNumber = 0;
		countDown = null;
	}
}
