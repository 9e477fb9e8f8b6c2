package com.ralvolor.wcs.platform_sdk.v3.wcs_call;

/**
 * 请求超时配置
 *
 */
public class HttpClientConfig {
    /**
     * 默认超时时间 5分钟
     */
    public static int timeout = 300000;
}
