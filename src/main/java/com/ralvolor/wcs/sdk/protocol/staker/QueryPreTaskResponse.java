package com.ralvolor.wcs.sdk.protocol.staker;

import com.ralvolor.wcs.sdk.protocol_wms.WmsTaskBaseResponse;

/**
 * 预取货查询返回
 */
public class QueryPreTaskResponse extends WmsTaskBaseResponse {

}
