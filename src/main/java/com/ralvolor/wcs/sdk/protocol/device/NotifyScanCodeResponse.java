/*
 * Reply to a scan-code notification, carrying only the fields inherited from BaseResponse.
 */
package com.ralvolor.wcs.sdk.protocol.device;

import com.ralvolor.wcs.sdk.protocol.BaseResponse;

/**
 * 扫码通知返回值
 */
public class NotifyScanCodeResponse extends BaseResponse {

   public NotifyScanCodeResponse() {
   }
}
