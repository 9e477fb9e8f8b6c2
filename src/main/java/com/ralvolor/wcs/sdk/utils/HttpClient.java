/*
 * Sends a JSON body by POST with UTF-8 and hands back the response text. Every IOException, an
 * HTTP status of 400 or more included, is rethrown as a ConnectionException that starts with the
 * URL. The connection is released in finally whether the call succeeds or fails.
 */
package com.ralvolor.wcs.sdk.utils;

import com.foeris.y.common.exception.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 以 JSON 方式 POST 请求，超时见 HttpClientConfig.timeout
 */
public class HttpClient {

	/**
	 * 发送 JSON，返回应答正文（可能为空串）；连不上、超时或 HTTP 错误状态时抛 ConnectionException
	 */
	public static String postJson(String url, String json) throws ConnectionException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(HttpClientConfig.timeout);
			conn.setReadTimeout(HttpClientConfig.timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				// A null json fails here with NullPointerException, which is not turned into
				// ConnectionException.
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			int status = conn.getResponseCode();
			if (status >= 400) {
				// The error body is never read; only the status number goes into the message.
				throw new IOException("HTTP " + status);
			}
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// Reads the whole body into memory; transferTo and toString(Charset) need Java 10
				// or later.
				in.transferTo(body);
				return body.toString(StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new ConnectionException(url + " " + e.getMessage(), e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
