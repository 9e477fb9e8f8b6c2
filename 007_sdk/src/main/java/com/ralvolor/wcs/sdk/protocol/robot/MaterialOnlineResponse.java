/*
 * Adds no fields, so it carries only what BaseResponse defines.
 */
package com.ralvolor.wcs.sdk.protocol.robot;

import com.ralvolor.wcs.sdk.protocol.BaseResponse;

public class MaterialOnlineResponse extends BaseResponse {
}
