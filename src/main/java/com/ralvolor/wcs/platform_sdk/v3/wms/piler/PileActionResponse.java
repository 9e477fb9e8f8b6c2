/*
 * Response to a pile action that adds no fields beyond those of BaseResponse.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.piler;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseResponse;

public class PileActionResponse extends BaseResponse{
	private static final long serialVersionUID = 1L;
	
	public PileActionResponse() {
		super();
	}
}
