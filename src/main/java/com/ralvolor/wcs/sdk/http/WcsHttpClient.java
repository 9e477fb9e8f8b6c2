/*
 * Sends each WCS operation as an HTTP JSON post and turns the reply into a typed response object.
 * Every public method builds a lambda that appends its endpoint path to WcsHttpConfig.base_url and
 * posts JsonUtl.parse(model) through HttpClient.postJson. It then hands that lambda to log, along
 * with a label, the request and the response class. log opens a file log for the label, runs the
 * lambda, checks the returned text and converts it. Because base_url is a shared static that is
 * read inside each lambda, it must be set before the first call, and any change affects every
 * later call.
 */
package com.ralvolor.wcs.sdk.http;

import com.foeris.y.common.exception.BusinessException;
import com.foeris.y.common.exception.ConnectionException;
import com.foeris.y.common.json.JsonUtl;
import com.foeris.y.common.log.FileLogUnity;
import com.foeris.y.common.string.StringUtl;
import com.ralvolor.wcs.sdk.protocol.BaseRequest;
import com.ralvolor.wcs.sdk.protocol.DeviceLinkedScreenShowRequest;
import com.ralvolor.wcs.sdk.protocol.DeviceLinkedScreenShowResponse;
import com.ralvolor.wcs.sdk.protocol.ScreenShowRequest;
import com.ralvolor.wcs.sdk.protocol.ScreenShowResponse;
import com.ralvolor.wcs.sdk.protocol.StockFireRequest;
import com.ralvolor.wcs.sdk.protocol.StockFireResponse;
import com.ralvolor.wcs.sdk.protocol.TargetLocationChangeRequest;
import com.ralvolor.wcs.sdk.protocol.TargetLocationChangeResponse;
import com.ralvolor.wcs.sdk.protocol.TaskCancelRequest;
import com.ralvolor.wcs.sdk.protocol.TaskCancelResponse;
import com.ralvolor.wcs.sdk.protocol.TaskPublish2Request;
import com.ralvolor.wcs.sdk.protocol.TaskPublish2Response;
import com.ralvolor.wcs.sdk.protocol.TaskPublishRequest;
import com.ralvolor.wcs.sdk.protocol.TaskPublishResponse;
import com.ralvolor.wcs.sdk.protocol.UpdateDeviceContainerCodeRequest;
import com.ralvolor.wcs.sdk.protocol.UpdateDeviceContainerCodeResponse;
import com.ralvolor.wcs.sdk.protocol_wcs.WcsContainerInfoRequest;
import com.ralvolor.wcs.sdk.protocol_wcs.WcsContainerInfoResponse;
import com.ralvolor.wcs.sdk.utils.HttpClient;

public class WcsHttpClient {

	/**
	 * 查询设备容器码
	 * 
	 * @param model
	 * @return
	 * @throws ConnectionException
	 */
	public static WcsContainerInfoResponse queryDeviceContainer(WcsContainerInfoRequest model) throws ConnectionException {
		// The post sits in a lambda so that log can record the request before the network call
		// runs and can close the log record whatever the outcome.
		return log(() -> {
			return HttpClient.postJson(WcsHttpConfig.base_url + "/restful/taskApi/queryDeviceContainer",
					JsonUtl.parse(model));
		}, "queryDeviceContainer", model, WcsContainerInfoResponse.class);
	}
	
	/**
	 * 点动出库接收
	 * 
	 * @param model
	 * @return
	 * @throws ConnectionException
	 */
	public static StockFireResponse stockFire(StockFireRequest model) throws ConnectionException {
		return log(() -> {
			return HttpClient.postJson(WcsHttpConfig.base_url + "/restful/taskApi/stockFire",
					JsonUtl.parse(model));
		}, "stockFire", model, StockFireResponse.class);
	}

	/**
	 * 任务发送
	 * 
	 * @param model
	 * @return
	 * @throws ConnectionException
	 */
	public static TaskPublishResponse publichTask(TaskPublishRequest model) throws ConnectionException {
		// Posts to receiveTask, while the label given to log is publichTask, so this call's
		// records are filed under the method name rather than the path.
		return log(() -> {
			return HttpClient.postJson(WcsHttpConfig.base_url + "/restful/taskApi/receiveTask",
					JsonUtl.parse(model));
		}, "publichTask", model, TaskPublishResponse.class);
	}

	/**
	 * 双任务发送
	 * @param model
	 * @return
	 * @throws ConnectionException
	 */
	public static TaskPublish2Response publichTask2(TaskPublish2Request model) throws ConnectionException {
		// Sends both task requests held by a TaskPublish2Request in a single post to receiveTask2.
		return log(() -> {
			return HttpClient.postJson(WcsHttpConfig.base_url + "/restful/taskApi/receiveTask2",
					JsonUtl.parse(model));
		}, "publichTask2", model, TaskPublish2Response.class);
	}

	/**
	 * 修改任务
	 * 
	 * @param model
	 * @return
	 * @throws ConnectionException
	 */
	public static TargetLocationChangeResponse changeTaskTarget(TargetLocationChangeRequest model) throws ConnectionException {
		return log(() -> {
			return HttpClient.postJson(WcsHttpConfig.base_url + "/restful/taskApi/changeTaskTarget",
					JsonUtl.parse(model));
		}, "changeTaskTarget", model, TargetLocationChangeResponse.class);
	}

	/**
	 * 取消任务
	 * 
	 * @param model
	 * @return
	 * @throws ConnectionException
	 */
	public static TaskCancelResponse cancelTask(TaskCancelRequest model) throws ConnectionException {
		// The path is deprecateTask, but the log records appear under the label cancelTask.
		return log(() -> {
			return HttpClient.postJson(WcsHttpConfig.base_url + "/restful/taskApi/deprecateTask",
					JsonUtl.parse(model));
		}, "cancelTask", model, TaskCancelResponse.class);
	}

	/**
	 * 屏幕信息显示
	 * 
	 * @param model
	 * @return
	 * @throws ConnectionException
	 */
	public static ScreenShowResponse screenShow(ScreenShowRequest model) throws ConnectionException {
		return log(() -> {
			return HttpClient.postJson(WcsHttpConfig.base_url + "/restful/taskApi/screenShow",
					JsonUtl.parse(model));
		}, "screenShow", model, ScreenShowResponse.class);
	}
	
	/**
	 * 设备绑定屏幕信息通知
	 * @param model
	 * @return
	 * @throws ConnectionException
	 */
	public static DeviceLinkedScreenShowResponse showDeviceLinkedScreen(DeviceLinkedScreenShowRequest model) throws ConnectionException {
		return log(() -> {
			return HttpClient.postJson(WcsHttpConfig.base_url + "/restful/taskApi/showDeviceLinkedScreen",
					JsonUtl.parse(model));
		}, "showDeviceLinkedScreen", model, DeviceLinkedScreenShowResponse.class);
	}
	
	/**
	 * 上报设备容器码
	 * 
	 * @param model
	 * @return
	 * @throws ConnectionException
	 */
	public static UpdateDeviceContainerCodeResponse receiveDeviceContainerCode(UpdateDeviceContainerCodeRequest model) throws ConnectionException {
		// Reports a device's container code, and the reply is converted to
		// UpdateDeviceContainerCodeResponse, which adds no fields to BaseResponse.
		return log(() -> {
			return HttpClient.postJson(WcsHttpConfig.base_url + "/restful/taskApi/receiveDeviceContainerCode",
					JsonUtl.parse(model));
		}, "receiveDeviceContainerCode", model, UpdateDeviceContainerCodeResponse.class);
	}

	/**
	 * 执行请求并记录日志，将返回的JSON解析为指定类型
	 */
	private static <T> T log(WcsDealResult dealResult, String func, BaseRequest model, Class<T> resp_c) throws ConnectionException {
		// The file log is looked up by the caller's label, and a record runs from begin to end:
		// begin holds the request as given by JsonUtl.parseLog, and info holds the raw reply.
		FileLogUnity log = WcsHttpLogFactory.getFileLogUnity(func, null);
		T resp = null;
		try {
			log.begin(JsonUtl.parseLog(model));
			// The HTTP call happens only here, after begin has already recorded the request.
			String json = dealResult.deal();
			log.info(json);
			// A null or empty body becomes a BusinessException, so JsonUtl.format is never asked
			// to convert an empty reply.
			if (StringUtl.isEmpty(json)) {
				throw new BusinessException("无任何结果返回");
			}
			// Any runtime failure while converting is rethrown as a BusinessException that carries
			// StringUtl.getString(json, 500), so the error shows the reply's content instead of
			// the parser's message.
			try {
				resp = JsonUtl.format(json, resp_c);
			} catch (RuntimeException e) {
				throw new BusinessException("返回数据格式不正确：{}", StringUtl.getString(json, 500));
			}
			return resp;
		} catch (ConnectionException e) {
			// A ConnectionException from the request is written as a warning and rethrown
			// unchanged.
			log.warn(e.getMessage());
			throw e;
		} finally {
			// Runs on success and on every exception, which closes the record that begin opened.
			log.end("");
		}
	}

	/**
	 * Runs a manual check against a local server: it overwrites the shared base_url, posts one
	 * publichTask with task and container codes of -1, and prints the reply as JSON.
	 */
	public static void main(String[] args) throws Exception {
		WcsHttpConfig.base_url = "http://localhost:8080/591WCS";
		TaskPublishRequest model = new TaskPublishRequest();
		
		model.setTask_code("-1");
		model.setContainer_code("-1");
		model.setTask_type("ckzl.zt.整盘出库");
		model.setFrom_location_no("03-67-08");
		model.setTo_location_no("4011");
		
		TaskPublishResponse resp = publichTask(model);
		System.out.println(JsonUtl.parse(resp));
	}
}
