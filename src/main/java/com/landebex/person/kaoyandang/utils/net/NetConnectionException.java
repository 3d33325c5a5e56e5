/*
 * Checked exception with a message and an optional cause; NoticeList catches it from getDataSource
 * and shows a network error toast.
 */
package com.landebex.person.kaoyandang.utils.net;

/**
 * 连接服务器失败或服务器返回非 2xx 状态时抛出。
 */
public class NetConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetConnectionException(String message) {
		super(message);
	}

	public NetConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
