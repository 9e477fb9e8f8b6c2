/*
 * Response type for the roadway status change notice, adding no fields beyond BaseResponse.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.device;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseResponse;

/**
 * 巷道状态变更通知WMS。 - 响应
 * 
 */
public class RoadwayStatusUpdateResponse extends BaseResponse {

	private static final long serialVersionUID = 1L;

}
