/*
 * Reply type of WcsHttpClient.createTask; declares no fields beyond BaseResponse.
 */
package com.ralvolor.wcs.platform_sdk.v3.wcs.task;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseResponse;

/**
 * 任务
 */
public class TaskCreateResponse extends BaseResponse{
    private static final long serialVersionUID = 1L;
}
