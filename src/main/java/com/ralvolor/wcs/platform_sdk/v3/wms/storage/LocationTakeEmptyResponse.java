/*
 * Response type with no fields of its own; everything it carries comes from BaseResponse.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.storage;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseResponse;

/**
 * @desc: 空库处理响应
 */
public class LocationTakeEmptyResponse extends BaseResponse {

    private static final long serialVersionUID = 1L;

    public LocationTakeEmptyResponse() {
    }
}
