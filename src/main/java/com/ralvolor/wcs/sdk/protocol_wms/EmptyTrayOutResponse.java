package com.ralvolor.wcs.sdk.protocol_wms;

/**
 * Response to an empty-tray-out request, carrying only the task fields inherited from
 * WmsTaskBaseResponse.
 */
public class EmptyTrayOutResponse extends WmsTaskBaseResponse {


}
