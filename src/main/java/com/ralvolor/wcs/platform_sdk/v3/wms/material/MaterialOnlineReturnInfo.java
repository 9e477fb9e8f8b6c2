/*
 * Serializable bean pairing a material code with an int status code, each with a getter and
 * setter. The status is 0 and the code is null until set.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.material;

import java.io.Serializable;

/**
 * 上料返回的物料信息（与 sdk 的 MaterialOnlineReturnInfo 同形）
 */
public class MaterialOnlineReturnInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String materialCode;    //=物料编号
	private int statusCode;    //=状态码

	public String getMaterialCode() {
		return materialCode;
	}

	public void setMaterialCode(String materialCode) {
		this.materialCode = materialCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
