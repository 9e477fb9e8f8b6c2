package com.ralvolor.wcs.sdk.protocol;

import com.ralvolor.wcs.sdk.protocol_wcs.WcsTaskBaseRequest;

/**
 * 普通任务下发
 */
public class TaskPublishRequest extends WcsTaskBaseRequest {
}
