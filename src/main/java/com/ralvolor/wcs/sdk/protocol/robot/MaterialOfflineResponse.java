/*
 * Response carrying the material quantity, the quantity still to grab and the material type; both
 * counts start at 0 while the type starts null.
 */
package com.ralvolor.wcs.sdk.protocol.robot;

import com.ralvolor.wcs.sdk.protocol.BaseResponse;

/**
 * 下架任务申请返回（完成）
 */
public class MaterialOfflineResponse extends BaseResponse {

	/**
	 * 物料数量
	 */
	private Integer materialQuantity = 0;

	/**
	 * 需要抓取的数量
	 */
	private Integer needGrabQuantity = 0;

	/**
	 * 物料类型
	 */
	private String materialType;

	public Integer getMaterialQuantity() {
		return materialQuantity;
	}

	public void setMaterialQuantity(Integer materialQuantity) {
		this.materialQuantity = materialQuantity;
	}

	public Integer getNeedGrabQuantity() {
		return needGrabQuantity;
	}

	/**
	 * Accepts any Integer, including null or a value above materialQuantity; no check ties the two
	 * counts together.
	 */
	public void setNeedGrabQuantity(Integer needGrabQuantity) {
		this.needGrabQuantity = needGrabQuantity;
	}

	public String getMaterialType() {
		return materialType;
	}

	public void setMaterialType(String materialType) {
		this.materialType = materialType;
	}
}
