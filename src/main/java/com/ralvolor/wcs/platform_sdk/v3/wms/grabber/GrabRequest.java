/*
 * Request to move material with a grabber from a source container and station to a target
 * container and station, listing the GrabMaterialInfo items involved. The from and to pairs are
 * independent fields, so nothing here checks that source and target differ or that either is set.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.grabber;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 取放物料接口。
 * 
 */
public class GrabRequest extends BaseRequest {

	/**=================================================*/
	/** 设备码*/
	private String deviceCode;
	/** 取点容器码*/
	private String containerFrom;
	/** 取点货台号*/
	private String stationFrom;
	/** 放点容器码*/
	private String containerTo;
	/** 放点货台号*/
	private String stationTo;
	/** 物料信息*/
	private List<GrabMaterialInfo> materials = new ArrayList<>();

    public GrabRequest(){
	    	
	}
	    
    /**
     * Stores each argument as given; the materials list is kept by reference, so later changes by
     * the caller show in this request.
     */
    public GrabRequest(String deviceCode, String containerFrom, String stationFrom, String containerTo,
			String stationTo, List<GrabMaterialInfo> materials) {
		this.deviceCode = deviceCode;
		this.containerFrom = containerFrom;
		this.stationFrom = stationFrom;
		this.containerTo = containerTo;
		this.stationTo = stationTo;
		this.materials = materials;
	}

	public String getDeviceCode(){
		return deviceCode;
	}
	    
	public void setDeviceCode(String deviceCode){
		this.deviceCode = deviceCode;
	}

	public String getContainerFrom(){
		return containerFrom;
	}
	    
	public void setContainerFrom(String containerFrom){
		this.containerFrom = containerFrom;
	}

	public String getStationFrom(){
		return stationFrom;
	}
	    
	public void setStationFrom(String stationFrom){
		this.stationFrom = stationFrom;
	}

	public String getContainerTo(){
		return containerTo;
	}
	    
	public void setContainerTo(String containerTo){
		this.containerTo = containerTo;
	}

	public String getStationTo(){
		return stationTo;
	}
	    
	public void setStationTo(String stationTo){
		this.stationTo = stationTo;
	}

	/**
	 * Returns the live list; an instance from the no-argument constructor starts with an empty
	 * ArrayList, not null.
	 */
	public List<GrabMaterialInfo> getMaterials(){
		return materials;
	}
	    
	public void setMaterials(List<GrabMaterialInfo> materials){
		this.materials = materials;
	}
	/**=================================================*/
	@Override
	public String toString() {
		// Prints source fields before target fields, then the materials list through each
		// element's toString.
		return "GrabRequest ["
				+ "deviceCode="+deviceCode+", "
				+ "containerFrom="+containerFrom+", "
				+ "stationFrom="+stationFrom+", "
				+ "containerTo="+containerTo+", "
				+ "stationTo="+stationTo+", "
				+ "materials="+materials+""
				+ "]";
	}

	private static final long serialVersionUID = 1L;

}
