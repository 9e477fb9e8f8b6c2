/*
 * Request for WcsHttpClient.createTask; declares no fields beyond TaskBaseRequest.
 */
package com.ralvolor.wcs.platform_sdk.v3.wcs.task;

import com.ralvolor.wcs.platform_sdk.v3.base.TaskBaseRequest;

/**
 * 任务信息
 */
public class TaskCreateRequest extends TaskBaseRequest{
    private static final long serialVersionUID = 1L;
}
