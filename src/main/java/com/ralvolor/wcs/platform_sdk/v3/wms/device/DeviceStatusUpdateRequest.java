/*
 * Request carrying a list of DeviceStatusInfo entries to notify WMS of device status changes.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.device;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知WMS设备状态更新。
 * 
 */
public class DeviceStatusUpdateRequest extends BaseRequest {

	/**=================================================*/
	/** 设备状态*/
	private List<DeviceStatusInfo> status = new ArrayList<>();

    /**
     * Keeps the empty ArrayList default, so entries can be added straight to getStatus().
     */
    public DeviceStatusUpdateRequest(){
	    	
	}
	    
    public DeviceStatusUpdateRequest(List<DeviceStatusInfo> status){
		this.status = status;
    }
    
	public List<DeviceStatusInfo> getStatus(){
		return status;
	}
	    
	public void setStatus(List<DeviceStatusInfo> status){
		this.status = status;
	}
	/**=================================================*/
	@Override
	public String toString() {
		// Prints the list through its toString, which in turn prints each DeviceStatusInfo.
		return "DeviceStatusUpdateRequest ["
				+ "status="+status+""
				+ "]";
	}

	private static final long serialVersionUID = 1L;

}
