/*
 * Response listing available shunt port numbers as strings.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.conveyor;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询可用货台口 - 响应
 * 
 */
public class QueryShuntPortResponse extends BaseResponse {

	/**=================================================*/
	/** 货台口编号*/
	private List<String> shuntPorts = new ArrayList<>();

    /**
     * The field starts as an empty ArrayList, so getShuntPorts returns an empty list rather than
     * null until a caller passes null in.
     */
    public QueryShuntPortResponse(){
	    	
	}
	    
    public QueryShuntPortResponse(List<String> shuntPorts){
		this.shuntPorts = shuntPorts;
    }
    
	/**
	 * Returns the live list, so adding to it changes this response.
	 */
	public List<String> getShuntPorts(){
		return shuntPorts;
	}
	    
	public void setShuntPorts(List<String> shuntPorts){
		this.shuntPorts = shuntPorts;
	}
	/**=================================================*/
	@Override
	public String toString() {
		return "QueryShuntPortResponse ["
				+ "shuntPorts="+shuntPorts+""
				+ "]";
	}

	private static final long serialVersionUID = 1L;

}
