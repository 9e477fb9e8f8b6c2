/*
 * Response listing per-material results as MaterialOnlineReturnInfo entries, plus a grab quantity
 * and a material type.
 */
package com.ralvolor.wcs.sdk.protocol.robot;

import com.ralvolor.wcs.sdk.protocol.BaseResponse;

import java.util.ArrayList;
import java.util.List;

public class MaterialOnlineResponse extends BaseResponse {
    /**
     * Starts as an empty mutable list, so a response never given materials iterates as empty
     * rather than null; setMaterials replaces the reference and getMaterials hands out the live
     * list.
     */
    private List<MaterialOnlineReturnInfo> materials=new ArrayList<>();
	/**
	 * 抓取数量
	 */
	private Integer grabQuantity=0;
	/**
	 * 物料类型
	 */
	private String materialType;

	public List<MaterialOnlineReturnInfo> getMaterials() {
		return materials;
	}

	public void setMaterials(List<MaterialOnlineReturnInfo> materials) {
		this.materials = materials;
	}

	public Integer getGrabQuantity() {
		return grabQuantity;
	}

	public void setGrabQuantity(Integer grabQuantity) {
		this.grabQuantity = grabQuantity;
	}

	public String getMaterialType() {
		return materialType;
	}

	public void setMaterialType(String materialType) {
		this.materialType = materialType;
	}
}
