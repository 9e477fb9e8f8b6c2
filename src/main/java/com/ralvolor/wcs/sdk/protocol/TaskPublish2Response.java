/*
 * Response for publichTask2; it adds nothing to BaseResponse.
 */
package com.ralvolor.wcs.sdk.protocol;

public class TaskPublish2Response extends  BaseResponse {
}
