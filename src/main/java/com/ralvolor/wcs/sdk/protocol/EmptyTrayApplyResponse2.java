/*
 * Response paired with EmptyTrayApplyRequest2, adding nothing to BaseResponse.
 */
package com.ralvolor.wcs.sdk.protocol;

public class EmptyTrayApplyResponse2 extends BaseResponse {
}
