package com.ralvolor.wcs.sdk.protocol_warn;

import com.ralvolor.wcs.sdk.protocol.BaseResponse;

/**
 * 间接函数 wms 到抵达指定储位
 * locationfire
 * 返回结果
 *
 */
public class WmsLocationFireResponse extends BaseResponse{
}
