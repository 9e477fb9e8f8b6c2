/*
 * Response carrying the list of GrabSplitPolicy entries for a QR code policy request.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.grabber;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 分片机获取二维码策略。 - 响应
 * 
 */
public class GrabSplitResponse extends BaseResponse {

	/**=================================================*/
	/** 二维码信息*/
	private List<GrabSplitPolicy> policy = new ArrayList<>();

    /**
     * Keeps the empty ArrayList default, so an answer with no policies has an empty list rather
     * than null.
     */
    public GrabSplitResponse(){
	    	
	}
	    
    public GrabSplitResponse(List<GrabSplitPolicy> policy){
		this.policy = policy;
    }
    
	/**
	 * Returns the live list; adding to it changes this response.
	 */
	public List<GrabSplitPolicy> getPolicy(){
		return policy;
	}
	    
	public void setPolicy(List<GrabSplitPolicy> policy){
		this.policy = policy;
	}
	/**=================================================*/
	@Override
	public String toString() {
		return "GrabSplitResponse ["
				+ "policy="+policy+""
				+ "]";
	}

	private static final long serialVersionUID = 1L;

}
