/*
 * Response returning a single shunt port string on top of BaseResponse; it stays null when never
 * set.
 */
package com.ralvolor.wcs.sdk.protocol.taskInfo;

import com.ralvolor.wcs.sdk.protocol.BaseResponse;

public class QueryShuntPortResponse extends BaseResponse {
	/**
	 * 预取货点
	 */
	private String shuntPort;

	public String getShuntPort() {
		return shuntPort;
	}

	public void setShuntPort(String shuntPort) {
		this.shuntPort = shuntPort;
	}
}
