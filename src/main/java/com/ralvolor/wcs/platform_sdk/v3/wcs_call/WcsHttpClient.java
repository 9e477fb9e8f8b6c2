/*
 * Sends task requests to the WCS service over HTTP and turns the JSON replies into typed response
 * objects. Each public method passes callHttpApi its name constant and its reply class; the
 * constant is a key into WcsHttpClientConfig's URL map and display-name map. callHttpApi
 * serializes the request with JsonUtl and posts it. It logs the request and the reply to a
 * per-call file from WcsHttpClientLogFactory, then parses the reply. log and log2 are other
 * wrappers: they take the transport step as a WcsDealResult, and they differ in log location and
 * in how strictly they check the reply.
 */
package com.ralvolor.wcs.platform_sdk.v3.wcs_call;

import com.foeris.y.common.exception.BusinessException;
import com.foeris.y.common.exception.ConnectionException;
import com.foeris.y.common.json.JsonUtl;
import com.foeris.y.common.log.FileLogUnity;
import com.foeris.y.common.string.StringUtl;
import com.ralvolor.wcs.platform_sdk.v3.base.BaseRequest;
import com.ralvolor.wcs.platform_sdk.v3.wcs.task.FireTaskCreateRequest;
import com.ralvolor.wcs.platform_sdk.v3.wcs.task.FireTaskCreateResponse;
import com.ralvolor.wcs.platform_sdk.v3.wcs.task.TaskCreateRequest;
import com.ralvolor.wcs.platform_sdk.v3.wcs.task.TaskCreateResponse;
import com.ralvolor.wcs.platform_sdk.v3.wcs.task.TaskDeprecateRequest;
import com.ralvolor.wcs.platform_sdk.v3.wcs.task.TaskDeprecateResponse;
import com.ralvolor.wcs.platform_sdk.v3.wcs.task.TaskLocationToChangeRequest;
import com.ralvolor.wcs.platform_sdk.v3.wcs.task.TaskLocationToChangeResponse;

/**
 * 1，封装和WCS交互的接口
 *
 */
public class WcsHttpClient {
    /**
     * 任务管理接口--申请任务
     */
    public static final String createTask = "createTask";
    /**
     * 任务管理接口--更改目标库位
     */
    public static final String changeTargetLocation = "changeTargetLocation";
    /**
     * 任务管理接口--取消任务
     */
    public static final String deprecateTask = "deprecateTask";

    /**
     * 火警处理
     */
    public static final String locationFire = "locationFire";
    /**
     * 火警
     *
     * @param taskCreateRequest
     * @return
     * @throws ConnectionException
     */
    public static FireTaskCreateResponse locationFire(FireTaskCreateRequest taskCreateRequest) throws ConnectionException {
        return callHttpApi(locationFire, taskCreateRequest, FireTaskCreateResponse.class);
    }

    /**
     * 申请任务
     *
     * @param taskCreateRequest
     * @return
     * @throws ConnectionException
     */
    public static TaskCreateResponse createTask(TaskCreateRequest taskCreateRequest) throws ConnectionException {
        return callHttpApi(createTask, taskCreateRequest, TaskCreateResponse.class);
    }

    /**
     * 更改目标库位
     *
     * @param taskDeprecateRequest
     * @return
     * @throws ConnectionException
     */
    public static TaskLocationToChangeResponse changeTargetLocation(TaskLocationToChangeRequest taskDeprecateRequest) throws ConnectionException {
        return callHttpApi(changeTargetLocation, taskDeprecateRequest, TaskLocationToChangeResponse.class);
    }

    /**
     * 取消任务
     *
     * @param taskDeprecateRequest
     * @return
     * @throws ConnectionException
     */
    public static TaskDeprecateResponse deprecateTask(TaskDeprecateRequest taskDeprecateRequest) throws ConnectionException {
        return callHttpApi(deprecateTask, taskDeprecateRequest, TaskDeprecateResponse.class);
    }


    /**
     * 请求API接口
     *
     * @param medhod   调用方法名称
     * @param request  请求对象
     * @param response 返回对象
     * @return
     * @throws ConnectionException
     */
    protected static <T> T callHttpApi(String medhod, BaseRequest request,
                                       Class<T> response) throws ConnectionException {
        //key名称转换
        String methodShow = WcsHttpClientConfig.getWmsUrlMethodShow(medhod);
        // The display name serves as both directory and file name. For createTask it is 申请任务, so
        // the log goes to file 申请任务 under file_root_path/wcsCallHttp/申请任务. A method with no
        // display entry is used as it stands.
        FileLogUnity log = WcsHttpClientLogFactory.getFileLogUnity(methodShow, methodShow);
        // Declared outside the try so the finally block can log whatever was reached: the reply
        // text or the ConnectionException message.
        String result = null;
        try {
            //请求对象转json
            String requestString = JsonUtl.parse(request);
            log.begin(requestString);
            // The URL uses the raw method key, not the display name: for createTask it is
            // wcsServiceUrl + wcsUrlPerfix + /createTask.
            result = HttpClient.post2Json(WcsHttpClientConfig
                            .getWmsUrl(medhod),
                    requestString);

            // If parsing throws, result already holds the raw reply, so log.end still records it.
            return JsonUtl.format(result, response);
        } catch (ConnectionException e) {
            // Replaces result so the finally block logs the error message before the exception
            // reaches the caller.
            result = e.getMessage();
            throw e;
        } finally {
            log.end(result);
        }
    }

    /**
     * 正常记2层日志
     *
     * @param wcsDealResult
     * @param medhod
     * @param request
     * @param response
     * @return
     * @throws ConnectionException
     */
    protected static <T> T log2(WcsDealResult wcsDealResult, String medhod,
                                BaseRequest request, Class<T> response) throws ConnectionException {
        // Uses the raw method name, not its display name, for both the directory and the file.
        FileLogUnity log = WcsHttpClientLogFactory.getFileLogUnity(medhod,
                medhod);
        String result;
        try {
            // Logs the parseLog form of the request, while callHttpApi logs the exact text it
            // sends.
            log.begin(JsonUtl.parseLog(request));
            // The caller supplies the transport step; any ConnectionException it throws is logged
            // as a warning and rethrown.
            result = wcsDealResult.deal();
            // The reply goes to info, since end always receives an empty string here.
            log.info(result);
            return JsonUtl.format(result, response);
        } catch (ConnectionException e) {
            log.warn(e.getMessage());
            throw e;
        } finally {
            log.end("");
        }
    }

    /**
     * 正常记一层日志
     *
     * @param wcsDealResult
     * @param medhod
     * @param request
     * @param response
     * @return
     * @throws ConnectionException
     */
    protected static <T> T log(WcsDealResult wcsDealResult, String medhod,
                               BaseRequest request, Class<T> response) throws ConnectionException {
        // The factory turns a null file name into an empty string, so only the directory names the
        // call.
        FileLogUnity log = WcsHttpClientLogFactory.getFileLogUnity(medhod,
                null);
        String result;
        try {
            log.begin(JsonUtl.parseLog(request));
            result = wcsDealResult.deal();
            log.info(result);
            // Rejects an empty reply with a BusinessException before any parsing is tried.
            if (StringUtl.isEmpty(result)) {
                throw new BusinessException("无任何结果返回");
            }
            T t = null;
            try {
                t = JsonUtl.format(result, response);
            } catch (RuntimeException e) {
                throw new BusinessException("返回数据格式不正确：{}", StringUtl.getString(result, 500));
            }
            return t;
        } catch (ConnectionException e) {
            log.warn(e.getMessage());
            throw e;
        } finally {
            log.end("");
        }
    }
}
