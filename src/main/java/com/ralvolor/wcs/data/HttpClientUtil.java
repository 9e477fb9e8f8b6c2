/*
 * Posts {"service":n,"params":[...]} as UTF-8 JSON to the URL set by setServiceURL and returns the
 * reply text. It returns an empty string on any failure or on HTTP status 400 and above. Both
 * static fields are shared by all callers. Each request and reply is logged through lwmes, or to
 * standard output when it is unset.
 */
package com.ralvolor.wcs.data;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.solrinix.log.LogWriter;

/**
 * 调用MES服务：向setServiceURL设定的地址POST一个JSON（UTF-8）
 * {"service":服务号,"params":[参数...]}，返回MES应答的原文，
 * 如{"result":{"codetype":"1","desc":"..."}}；调用失败时返回空串。<br>
 * 服务号及参数的含义由调用的设备类给出（如1设备状态变化，3指令状态，9定时设备状态）。
 */
public class HttpClientUtil {
	private static String serviceURL;
	/** MES调用日志，未设时打印到控制台 */
	public static LogWriter lwmes;

	public static void setServiceURL(String url) {
		serviceURL = url;
	}

	public static String callMesService(int service, Object... params) {
		Map<String, Object> request = new LinkedHashMap<String, Object>();
		request.put("service", service);
		// Arrays.asList keeps the argument order; with no arguments params is an empty array.
		request.put("params", Arrays.asList(params));
		String body = JSON.toJSONString(request);
		log("MES请求 " + body);
		HttpURLConnection c = null;
		try {
			// Thrown inside the try, so a missing URL is logged and returns "" like any other
			// failure.
			if (serviceURL == null)
				throw new IllegalStateException("未设置MES服务地址(MesService)");
			c = (HttpURLConnection) new URL(serviceURL).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(30000);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			// Error statuses are read from the error stream so their body is still logged; that
			// stream may be null, hence the check in the loop.
			try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
				byte[] b = new byte[4096];
				for (int n; in != null && (n = in.read(b)) > 0;)
					reply.write(b, 0, n);
			}
			String r = new String(reply.toByteArray(), StandardCharsets.UTF_8);
			log("MES应答 " + c.getResponseCode() + " " + r);
			return c.getResponseCode() < 400 ? r : "";
		} catch (Exception e) {
			log("MES服务" + service + "调用失败：" + e);
			return "";
		} finally {
			if (c != null)
				c.disconnect();
		}
	}

	private static void log(String msg) {
		LogWriter lw = lwmes;
		if (lw != null)
			lw.log(msg, 2);
		else
			System.out.println(msg);
	}
}
