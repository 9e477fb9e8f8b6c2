/*
 * Mutable static settings for the WCS address and the log file location, read at call time.
 */
package com.ralvolor.wcs.sdk.http;

public class WcsHttpConfig {
	public static String base_url = "http://localhost:8080/app";//对应WCS接收任务地址
	
	public static String file_root_path = "D:\\log";
	public static String file_name = "wcsHttp";
	public static String file_content_target = "httpclient";
}
