/*
 * Request carrying a device code, container code and business type, used to tell WMS how a
 * container code check went. businessType starts as ContainerBusinessType.empty, so a request
 * built with the no-argument constructor and setters keeps that value unless a caller sets
 * another.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.container;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseRequest;

/**
 * 通知WMS容器码的校验情况。
 */
public class ContainerCheckRequest extends BaseRequest {

	/**=================================================*/
	/** 设备码*/
	private String deviceCode;
	/** 容器码*/
	private String containerCode;
	/** 业务类型*/
	private String businessType = ContainerBusinessType.empty;
	
    public ContainerCheckRequest(){
	    	
	}
	    
    /**
     * Assigns all three fields as given, so a null businessType here replaces the empty default
     * with null.
     */
    public ContainerCheckRequest(String deviceCode, String containerCode, String businessType){
		this.deviceCode = deviceCode;
		this.containerCode = containerCode;
		this.businessType = businessType;
    }
    
	public String getDeviceCode(){
		return deviceCode;
	}
	    
	public void setDeviceCode(String deviceCode){
		this.deviceCode = deviceCode;
	}

	public String getContainerCode(){
		return containerCode;
	}
	    
	public void setContainerCode(String containerCode){
		this.containerCode = containerCode;
	}

	public String getBusinessType() {
		return businessType;
	}
	    
	public void setBusinessType(String businessType){
		this.businessType = businessType;
	}
	/**=================================================*/
	@Override
	public String toString() {
		// Lists the three fields in declaration order; null fields print as the text null.
		return "ContainerCheckRequest ["
				+ "deviceCode="+deviceCode+", "
				+ "containerCode="+containerCode+", "
				+ "businessType="+businessType+""
				+ "]";
	}
	
	private static final long serialVersionUID = 1L;

}
