/*
 * Response reusing WmsTaskBaseResponse without adding fields.
 */
package com.ralvolor.wcs.sdk.protocol;

import com.ralvolor.wcs.sdk.protocol_wms.WmsTaskBaseResponse;

public class EmptyTrayApplyResponse extends WmsTaskBaseResponse {

}
