/*
 * Wrappers for five WCS endpoints that share one logging path. Each public method builds a lambda
 * that appends a fixed path to WcsHttpConfig.base_url and passes it, with JsonUtl.parse(req), to
 * HttpClient.postJson. The lambda goes to log, which wraps the call in a FileLogUnity session
 * named after the method and turns the reply text into the typed response. base_url is read only
 * when the lambda runs, so a change to it applies to the next call.
 */
package com.ralvolor.wcs.sdk.http;

import com.foeris.y.common.exception.BusinessException;
import com.foeris.y.common.exception.ConnectionException;
import com.foeris.y.common.json.JsonUtl;
import com.foeris.y.common.log.FileLogUnity;
import com.foeris.y.common.string.StringUtl;
import com.ralvolor.wcs.sdk.protocol.BaseRequest;
import com.ralvolor.wcs.sdk.protocol.StockFireRequest;
import com.ralvolor.wcs.sdk.protocol.StockFireResponse;
import com.ralvolor.wcs.sdk.protocol.TargetLocationChangeRequest;
import com.ralvolor.wcs.sdk.protocol.TargetLocationChangeResponse;
import com.ralvolor.wcs.sdk.protocol.TaskCancelRequest;
import com.ralvolor.wcs.sdk.protocol.TaskCancelResponse;
import com.ralvolor.wcs.sdk.protocol.TaskPublishRequest;
import com.ralvolor.wcs.sdk.protocol.TaskPublishResponse;
import com.ralvolor.wcs.sdk.protocol_wcs.WcsContainerInfoRequest;
import com.ralvolor.wcs.sdk.protocol_wcs.WcsContainerInfoResponse;
import com.ralvolor.wcs.sdk.utils.HttpClient;

public class WcsHttpClient {
	
	public static WcsContainerInfoResponse queryDeviceContainer(WcsContainerInfoRequest req) throws ConnectionException {
		return log(() -> {
				return HttpClient.postJson(WcsHttpConfig.base_url + "/restful/taskApi/queryDeviceContainer", JsonUtl.parse(req));
			}, 
			"queryDeviceContainer", req, WcsContainerInfoResponse.class);
	}

	public static StockFireResponse stockFire(StockFireRequest req) throws ConnectionException {
		return log(() -> {
				return HttpClient.postJson(WcsHttpConfig.base_url + "/restful/taskApi/stockFire", JsonUtl.parse(req));
			}, 
			"stockFire", req, StockFireResponse.class);
	}

	/**
	 * The method sends to the receiveTask path. The string "publichTask" also names its log
	 * location, so renaming that string moves where its entries are written.
	 */
	public static TaskPublishResponse publichTask(TaskPublishRequest req) throws ConnectionException {
		return log(() -> {
				return HttpClient.postJson(WcsHttpConfig.base_url + "/restful/taskApi/receiveTask", JsonUtl.parse(req));
			}, 
			"publichTask", req, TaskPublishResponse.class);
	}

	public static TargetLocationChangeResponse changeTaskTarget(TargetLocationChangeRequest req) throws ConnectionException {
		return log(() -> {
				return HttpClient.postJson(WcsHttpConfig.base_url + "/restful/taskApi/changeTaskTarget", JsonUtl.parse(req));
			}, 
			"changeTaskTarget", req, TargetLocationChangeResponse.class);
	}

	/**
	 * The method sends to the deprecateTask path.
	 */
	public static TaskCancelResponse cancelTask(TaskCancelRequest req) throws ConnectionException {
		return log(() -> {
				return HttpClient.postJson(WcsHttpConfig.base_url + "/restful/taskApi/deprecateTask", JsonUtl.parse(req));
			}, 
			"cancelTask", req, TaskCancelResponse.class);
	}
	
	/**
	 * The method name picks the log location. For example, "cancelTask" with the default file_name
	 * gives "/wcsHttp/cancelTask" and an empty file. The request is logged before the call and the
	 * raw reply after it.
	 */
	private static <T> T log(WcsDealResult operate, String method, BaseRequest req, Class<T> clazz) throws ConnectionException {
		FileLogUnity unity = WcsHttpLogFactory.getFileLogUnity(method, null);
		
		T rtn = null;
		try {
			unity.begin(JsonUtl.parseLog(req));
			
			String rtnStr = operate.deal();
			unity.info(rtnStr);
			
			// An empty reply becomes a BusinessException ("no result returned") instead of a null
			// result.
			if (StringUtl.isEmpty(rtnStr)) {
				throw new BusinessException("无任何结果返回");
			}
			
			try {
				rtn = JsonUtl.format(rtnStr, clazz);
			} catch (RuntimeException e) {
				throw new BusinessException("返回数据格式不正确：{}", StringUtl.getString(rtnStr, 500));
			}
		} catch (ConnectionException e) {
			unity.warn(e.getMessage());
			
			throw e;
		} finally {
			// This runs on success and on every exception, so each begin gets a matching end.
			unity.end("");
		}
		
		return rtn;
	}

}
