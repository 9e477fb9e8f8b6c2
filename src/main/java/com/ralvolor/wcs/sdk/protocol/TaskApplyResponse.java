package com.ralvolor.wcs.sdk.protocol;

import com.ralvolor.wcs.sdk.protocol_wms.WmsTaskBaseResponse;

/**
 * 申请取空料箱（托盘）
 */
public class TaskApplyResponse extends WmsTaskBaseResponse {
}
