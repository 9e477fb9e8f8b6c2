/*
 * Request that reports a device code together with a list of material entries, each a code and a
 * channel.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.material;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseRequest;

import java.util.ArrayList;
import java.util.List;

public class MaterialOnlineRequest extends BaseRequest{
	private static final long serialVersionUID = 1L;
	private String deviceCode;    //=设备编号	
	/**
	 * Starts as an empty list, so a request built with the no-argument constructor has a non-null
	 * list that callers can add to through getMaterials.
	 */
	private List<MaterialOnlineInfo> materials = new ArrayList<MaterialOnlineInfo>();    //=物料列表	

	public MaterialOnlineRequest() {
		super();
	}	
	
	/**
	 * Keeps the caller's list itself, not a copy, so later changes to it show in the request, and
	 * a null list stays null.
	 */
	public MaterialOnlineRequest(String deviceCode, List<MaterialOnlineInfo> materials) {
		super();
		this.deviceCode = deviceCode;
		this.materials = materials;
	}

	public String getDeviceCode(){
    	return deviceCode;
    }
	public void setDeviceCode(String deviceCode){
		this.deviceCode = deviceCode;
	}

	public List<MaterialOnlineInfo> getMaterials() {
		return materials;
	}

	public void setMaterials(List<MaterialOnlineInfo> materials) {
		this.materials = materials;
	}

	@Override
	public String toString() {
		return "MaterialOnlineRequest [deviceCode=" + deviceCode + ", materials=" + materials + "]";
	}

}
