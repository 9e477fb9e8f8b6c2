/*
 * Response for receiveDeviceContainerCode; it adds nothing to BaseResponse.
 */
package com.ralvolor.wcs.sdk.protocol;

public class UpdateDeviceContainerCodeResponse extends BaseResponse {

	private static final long serialVersionUID = 1L;
}
