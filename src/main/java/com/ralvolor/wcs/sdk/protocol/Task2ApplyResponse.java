/*
 * Response class that adds no fields to BaseResponse.
 */
package com.ralvolor.wcs.sdk.protocol;

public class Task2ApplyResponse extends BaseResponse {
}
