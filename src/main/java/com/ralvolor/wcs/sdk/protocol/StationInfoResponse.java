/*
 * Response paired with StationInfoRequest; it adds no fields to BaseResponse.
 */
package com.ralvolor.wcs.sdk.protocol;

public class StationInfoResponse extends BaseResponse {
}
