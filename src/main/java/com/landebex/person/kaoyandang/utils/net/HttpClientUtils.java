/*
 * Sends one POST request and returns the reply as a json object. requestByPost splits the
 * parameters into text and file fields and builds the whole body in memory with formBody or
 * multipartBody. It writes that body with a fixed length and reads the reply as UTF-8. I/O errors
 * and non-2xx statuses surface as NetConnectionException, and a reply that is not a json object
 * surfaces as JSONException.
 */
package com.landebex.person.kaoyandang.utils.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向服务器发 POST 请求并把返回内容解析为 json。
 * 只有文本参数时按 application/x-www-form-urlencoded (UTF-8) 发送；
 * 有存在的文件参数时按 multipart/form-data 发送，文件以其内容上传。
 */
public class HttpClientUtils {

	/**
	 * Timeouts in milliseconds: 10 s to connect and 30 s to read.
	 */
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	/**
	 * @param url 完整地址
	 * @param params 参数；路径为空或文件不存在的文件参数不发送，值为 null 的文本参数按空串发送
	 * @throws NetConnectionException 连接失败或返回状态不是 2xx
	 * @throws JSONException 返回内容不是 json 对象
	 */
	public static JSONObject requestByPost(String url, List<NameValuePairEx> params)
			throws NetConnectionException, JSONException {
		List<NameValuePairEx> fields = new ArrayList<NameValuePairEx>();
		List<NameValuePairEx> files = new ArrayList<NameValuePairEx>();
		for (NameValuePairEx pair : params) {
			if (pair.getType() == NameValuePairEx.TYPE_FILE) {
				// File parameters whose path is null, empty or not a regular file are dropped
				// without error.
				if (pair.getValue() != null && !pair.getValue().isEmpty()
						&& new File(pair.getValue()).isFile()) {
					files.add(pair);
				}
			} else {
				fields.add(pair);
			}
		}

		String reply;
		HttpURLConnection conn = null;
		try {
			byte[] body;
			String contentType;
			// The encoding depends only on whether any usable file remains after filtering.
			if (files.isEmpty()) {
				body = formBody(fields);
				contentType = "application/x-www-form-urlencoded; charset=UTF-8";
			} else {
				// The boundary carries the current time in milliseconds. The server splits the
				// parts on it, so it must not occur inside any part's content.
				String boundary = "----KaoYanDang" + System.currentTimeMillis();
				body = multipartBody(fields, files, boundary);
				contentType = "multipart/form-data; boundary=" + boundary;
			}

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", contentType);
			// The body is fully built first, so its exact length is known and sent as
			// Content-Length without chunking.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}

			int status = conn.getResponseCode();
			// Checked before getInputStream so that the status code appears in the exception
			// message.
			if (status < 200 || status >= 300) {
				throw new NetConnectionException("HTTP " + status + ": " + url);
			}
			InputStream in = conn.getInputStream();
			try {
				reply = new String(readAll(in), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Wraps every I/O failure with the URL in the message, including timeouts and file
			// read errors while the body is built.
			throw new NetConnectionException("连接失败: " + url, e);
		} finally {
			// The connection is released on every path, success or failure.
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Parsed after the connection is closed; an empty or non-object reply throws
		// JSONException.
		return new JSONObject(reply);
	}

	private static byte[] formBody(List<NameValuePairEx> fields) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (NameValuePairEx pair : fields) {
			// Example: name "a" with value "x y" and name "b" with value null give "a=x+y&b=".
			// URLEncoder encodes spaces as "+".
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
			if (pair.getValue() != null) {
				sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] multipartBody(List<NameValuePairEx> fields, List<NameValuePairEx> files,
			String boundary) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (NameValuePairEx pair : fields) {
			// Each text part is a boundary line, a disposition header with the field name, a blank
			// line, the value and CRLF.
			write(out, "--" + boundary + "\r\n");
			write(out, "Content-Disposition: form-data; name=\"" + pair.getName() + "\"\r\n\r\n");
			write(out, pair.getValue() == null ? "" : pair.getValue());
			write(out, "\r\n");
		}
		for (NameValuePairEx pair : files) {
			File file = new File(pair.getValue());
			write(out, "--" + boundary + "\r\n");
			write(out, "Content-Disposition: form-data; name=\"" + pair.getName()
					+ "\"; filename=\"" + file.getName() + "\"\r\n");
			write(out, "Content-Type: application/octet-stream\r\n\r\n");
			// Each file is read fully into memory, so memory use grows with the file size.
			InputStream in = new FileInputStream(file);
			try {
				out.write(readAll(in));
			} finally {
				in.close();
			}
			write(out, "\r\n");
		}
		// The closing boundary carries two extra trailing dashes.
		write(out, "--" + boundary + "--\r\n");
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Reads 8 KB chunks until read returns -1 at end of stream.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
