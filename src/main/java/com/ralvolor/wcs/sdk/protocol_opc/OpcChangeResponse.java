/*
 * Empty response for an OPC change call; every field is inherited from BaseResponse.
 */
package com.ralvolor.wcs.sdk.protocol_opc;

import com.ralvolor.wcs.sdk.protocol.BaseResponse;

public class OpcChangeResponse extends BaseResponse {


}
