/*
 * Response for screenShow; it adds nothing to BaseResponse.
 */
package com.ralvolor.wcs.sdk.protocol;

public class ScreenShowResponse extends BaseResponse {

	private static final long serialVersionUID = 1L;

}
