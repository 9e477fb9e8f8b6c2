/*
 * Response type for showDeviceLinkedScreen; it adds nothing to BaseResponse.
 */
package com.ralvolor.wcs.sdk.protocol;

public class DeviceLinkedScreenShowResponse extends BaseResponse {

	private static final long serialVersionUID = 1L;

}
