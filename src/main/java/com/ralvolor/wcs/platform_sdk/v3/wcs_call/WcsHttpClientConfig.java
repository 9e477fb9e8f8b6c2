/*
 * Holds the static settings for WCS calls: log locations, the service base URL and prefix, and two
 * maps keyed by WcsHttpClient's method names. A request URL is wcsServiceUrl + wcsUrlPerfix + the
 * per-method suffix, and the display map supplies readable names for log paths. The fields are
 * public and non-final, so they can be replaced at startup; getWmsUrl and the log factory read
 * them on each call.
 */
package com.ralvolor.wcs.platform_sdk.v3.wcs_call;

import com.foeris.y.common.exception.BusinessException;

import java.util.HashMap;
import java.util.Map;

/**
 * WCS请求配置
 *
 */
public class WcsHttpClientConfig {
    /**
     * 文件日志根目录
     */
    public static String file_root_path = "D:\\log";
    /**
     * WCS调用日志目录
     */
    public static String wcsCallLogFile = "wcsCallHttp";
    /**
     * wcs请求日志内容目标
     */
    public static String file_log_content_target = "httpclient";
    /**
     * wcsService地址
     */
    public static String wcsServiceUrl = "http://localhost:8080/wcs";

    /**
     * wcs接口地址前缀
     */
    public static String wcsUrlPerfix = "/restful/API/V3/Wcs2Wms";
    /**
     * wcs调用地址--各接口后缀
     */
    public static Map<String, String> wcsUrlMethod = new HashMap<String, String>();
    /**
     * 日志-key转换 :输出日志可读
     */
    public static Map<String, String> wcsUrlMethodShow;

    static {
        // The keys are WcsHttpClient's compile-time String constants, so reading them here does
        // not start WcsHttpClient's class initialization.
        wcsUrlMethod.put(WcsHttpClient.createTask, "/createTask");
        wcsUrlMethod.put(WcsHttpClient.deprecateTask, "/deprecateTask");
        wcsUrlMethod.put(WcsHttpClient.changeTargetLocation, "/changeTargetLocation");
        wcsUrlMethod.put(WcsHttpClient.locationFire, "/locationFire");

        wcsUrlMethodShow = new HashMap<String, String>();
        wcsUrlMethodShow.put(WcsHttpClient.createTask, "申请任务");
        wcsUrlMethodShow.put(WcsHttpClient.deprecateTask, "取消任务");
        wcsUrlMethodShow.put(WcsHttpClient.changeTargetLocation, "更改目标库位");
        wcsUrlMethodShow.put(WcsHttpClient.locationFire, "火警");

    }

    /**
     * 获取地址
     *
     * @param method
     * @return
     */
    public static String getWmsUrl(String method) {

        // Does no check on the key; getWmsUrlMethod is the lookup that throws BusinessException
        // for an unmapped method.
        return wcsServiceUrl + wcsUrlPerfix + wcsUrlMethod.get(method);
    }

    /**
     * 获取地址后缀
     *
     * @param method
     * @return
     */
    public static String getWmsUrlMethod(String method) {
        String result = wcsUrlMethod.get(method);
        if (result == null) {
            throw new BusinessException("{} 地址没有配置", method);
        }
        return result;
    }

    /**
     * 日志-方法名转换为可读名称，未配置时返回原方法名
     *
     * @param method
     * @return
     */
    public static String getWmsUrlMethodShow(String method) {
        String result = wcsUrlMethodShow.get(method);
        if (result == null) {
            return method;
        }
        return result;
    }
}
