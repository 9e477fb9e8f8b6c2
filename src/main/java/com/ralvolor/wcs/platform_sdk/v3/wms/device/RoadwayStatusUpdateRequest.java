/*
 * Request notifying WMS of a roadway status change, carrying the roadway code, a numeric status
 * and a text description.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.device;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseRequest;

/**
 * 巷道状态变更通知WMS。
 * 
 */
public class RoadwayStatusUpdateRequest extends BaseRequest {

	/**=================================================*/
	/** 巷道编码*/
	private String roadway;
	/** 状态*/
	private int status = 0;
	/** 状态描述*/
	private String statusDescription;

    /**
     * Leaves roadway and statusDescription null and status at 0 until setters run.
     */
    public RoadwayStatusUpdateRequest(){
	    	
	}
	    
    /**
     * Stores the three values as given; status is a primitive int, so it can never be null, only 0
     * or another integer.
     */
    public RoadwayStatusUpdateRequest(String roadway, int status, String statusDescription){
		this.roadway = roadway;
		this.status = status;
		this.statusDescription = statusDescription;
    }
    
	public String getRoadway(){
		return roadway;
	}
	    
	public void setRoadway(String roadway){
		this.roadway = roadway;
	}

	public int getStatus(){
		return status;
	}
	    
	public void setStatus(int status){
		this.status = status;
	}

	public String getStatusDescription(){
		return statusDescription;
	}
	    
	public void setStatusDescription(String statusDescription){
		this.statusDescription = statusDescription;
	}
	/**=================================================*/
	@Override
	public String toString() {
		// Prints status as a plain number.
		return "RoadwayStatusUpdateRequest ["
				+ "roadway="+roadway+", "
				+ "status="+status+", "
				+ "statusDescription="+statusDescription+""
				+ "]";
	}

	private static final long serialVersionUID = 1L;

}
