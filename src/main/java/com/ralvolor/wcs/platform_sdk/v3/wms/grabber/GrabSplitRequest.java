/*
 * Request asking WMS for the QR code policy of a slicing machine, identified by device code,
 * station code and container code.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.grabber;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseRequest;

/**
 * 分片机获取二维码策略。
 * 
 */
public class GrabSplitRequest extends BaseRequest {

	/**=================================================*/
	/** 设备编码*/
	private String deviceCode;
	/** 货台号*/
	private String stationCode;
	/** 容器号*/
	private String containerCode;

    /**
     * Leaves all three codes null until setters run.
     */
    public GrabSplitRequest(){
	    	
	}
	    
    /**
     * Assigns all three codes as given; none is checked for null or empty.
     */
    public GrabSplitRequest(String deviceCode, String stationCode, String containerCode){
		this.deviceCode = deviceCode;
		this.stationCode = stationCode;
		this.containerCode = containerCode;
    }
    
	public String getDeviceCode(){
		return deviceCode;
	}
	    
	public void setDeviceCode(String deviceCode){
		this.deviceCode = deviceCode;
	}

	public String getStationCode(){
		return stationCode;
	}
	    
	public void setStationCode(String stationCode){
		this.stationCode = stationCode;
	}

	public String getContainerCode(){
		return containerCode;
	}
	    
	public void setContainerCode(String containerCode){
		this.containerCode = containerCode;
	}
	/**=================================================*/
	@Override
	public String toString() {
		// Lists the fields in declaration order; null fields print as null.
		return "GrabSplitRequest ["
				+ "deviceCode="+deviceCode+", "
				+ "stationCode="+stationCode+", "
				+ "containerCode="+containerCode+""
				+ "]";
	}

	private static final long serialVersionUID = 1L;

}
