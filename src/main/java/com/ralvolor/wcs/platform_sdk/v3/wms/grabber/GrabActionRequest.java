/*
 * Request recording a grabber action at a station for a container, with the action type taken from
 * GrabActionType and a material split quantity. A request from the no-argument constructor reports
 * insertFinish with quantity 0 until setters change them.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.grabber;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseRequest;

/**
 * 动作记录接口。
 * 
 */
public class GrabActionRequest extends BaseRequest {

	/**=================================================*/
	/** 设备编码*/
	private String deviceCode;
	/** 货台号*/
	private String stationCode;
	/** 容器号*/
	private String containerCode;
	/** 动作类型：insertStart=放物料开始, removeStart=取物料开始, insertFinish=放物料完成, removeFinish=取物料完成*/
	private String actionType = GrabActionType.insertFinish;
	/** 物料分切数量*/
	private Integer materialQuantity = 0;

    /**
     * Keeps the defaults insertFinish and 0; the three code fields stay null.
     */
    public GrabActionRequest(){
	    	
	}
	    
    /**
     * Assigns all five values as given; materialQuantity is a boxed Integer, so null is accepted
     * here and kept.
     */
    public GrabActionRequest(String deviceCode, String stationCode, String containerCode, String actionType, Integer materialQuantity){
		this.deviceCode = deviceCode;
		this.stationCode = stationCode;
		this.containerCode = containerCode;
		this.actionType = actionType;
		this.materialQuantity = materialQuantity;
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

	public String getActionType(){
		return actionType;
	}
	    
	public void setActionType(String actionType){
		this.actionType = actionType;
	}

	/**
	 * Returns an Integer that can be null if one was set, so unboxing it to int would throw
	 * NullPointerException.
	 */
	public Integer getMaterialQuantity(){
		return materialQuantity;
	}
	    
	public void setMaterialQuantity(Integer materialQuantity){
		this.materialQuantity = materialQuantity;
	}
	/**=================================================*/
	@Override
	public String toString() {
		// Prints actionType as its raw string, for example insertFinish for the default.
		return "GrabActionRequest ["
				+ "deviceCode="+deviceCode+", "
				+ "stationCode="+stationCode+", "
				+ "containerCode="+containerCode+", "
				+ "actionType="+actionType+", "
				+ "materialQuantity="+materialQuantity+""
				+ "]";
	}

	private static final long serialVersionUID = 1L;

}
