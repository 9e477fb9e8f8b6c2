/*
 * Declares no fields of its own and carries only the inherited task fields.
 */
package com.ralvolor.wcs.platform_sdk.v3.wcs.task;

import com.ralvolor.wcs.platform_sdk.v3.base.TaskBaseRequest;

/**
 * 火警任务信息：起火库位的容器移往目的地
 */
public class FireTaskCreateRequest extends TaskBaseRequest {
    private static final long serialVersionUID = 1L;
}
