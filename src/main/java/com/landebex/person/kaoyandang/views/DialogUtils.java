/*
 * Shows a message in an AlertDialog whose single button only dismisses it; the second method posts
 * that same call to a handler, so code on another thread can have the dialog shown on the
 * handler's thread.
 */
package com.landebex.person.kaoyandang.views;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

/**
 * 弹出提示对话框。
 */
public class DialogUtils {

	/** 弹出带“确定”按钮的提示（在主线程调用） */
	public static void showPopMsg(Context context, String msg) {
		new AlertDialog.Builder(context)
				.setMessage(msg)
				.setPositiveButton("确定", null)
				.show();
	}

	/** 从其他线程弹出提示：交给 handler 所在线程去弹 */
	public static void showPopMsgInHandleThread(final Context context, Handler handler, final String msg) {
		// The dialog is built only when the handler's looper runs this Runnable, so it appears
		// after the caller has already returned.
		handler.post(new Runnable() {
			@Override
			public void run() {
				showPopMsg(context, msg);
			}
		});
	}
}
