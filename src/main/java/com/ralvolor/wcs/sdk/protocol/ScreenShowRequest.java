/*
 * Request body for WcsHttpClient.screenShow, which posts it to /restful/taskApi/screenShow. It
 * names the device, the line to start on and the text to show. startLine is an Integer, so it
 * stays null unless it is set.
 */
package com.ralvolor.wcs.sdk.protocol;

public class ScreenShowRequest extends BaseRequest {

	private static final long serialVersionUID = 1L;

	/**
	 * 设备编码
	 */
	private String deviceCode;
	/**
	 * 起始行
	 */
	private Integer startLine;
	/**
	 * 需要显示的信息
	 */
	private String showMessage;

	public String getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public Integer getStartLine() {
		return startLine;
	}

	public void setStartLine(Integer startLine) {
		this.startLine = startLine;
	}

	public String getShowMessage() {
		return showMessage;
	}

	public void setShowMessage(String showMessage) {
		this.showMessage = showMessage;
	}
}
