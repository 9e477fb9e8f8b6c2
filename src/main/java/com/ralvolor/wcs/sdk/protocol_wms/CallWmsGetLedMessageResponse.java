/*
 * Wraps a string-to-string map of values a device's LED should show, alongside the base response
 * fields.
 */
package com.ralvolor.wcs.sdk.protocol_wms;

import com.ralvolor.wcs.sdk.protocol.BaseResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * 调用WMS获取设备LED显示内容
 *
 */
public class CallWmsGetLedMessageResponse extends BaseResponse {

	private static final long serialVersionUID = 1L;

	/**
	 * Map<String,String> 返回设备需要显示的属性值
	 */
	private Map<String, String> ledShowParameters = new HashMap<String, String>();


	public Map<String, String> getLedShowParameters() {
		return ledShowParameters;
	}

	/**
	 * Replaces the map outright, so passing null makes the getter return null instead of an empty
	 * map.
	 */
	public void setLedShowParameters(Map<String, String> ledShowParameters) {
		this.ledShowParameters = ledShowParameters;
	}
	
}
