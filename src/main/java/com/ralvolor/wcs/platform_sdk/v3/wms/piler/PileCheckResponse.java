/*
 * Response to a pile check telling the robot whether to force the pile to finish.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.piler;

import com.ralvolor.wcs.platform_sdk.v3.base.BaseResponse;

public class PileCheckResponse extends BaseResponse{
	private static final long serialVersionUID = 1L;
	
	/**
	 * A primitive boolean, so it is never null, and a response built without arguments reads
	 * false.
	 */
	private boolean forcePileFinish;			//=强制结包 true 强制发活  false 不做操作

	public PileCheckResponse() {
		super();
	}

	public PileCheckResponse(boolean forcePileFinish) {
		super();
		this.forcePileFinish = forcePileFinish;
	}

	public boolean getForcePileFinish() {
		return forcePileFinish;
	}

	public void setForcePileFinish(boolean forcePileFinish) {
		this.forcePileFinish = forcePileFinish;
	}

	@Override
	public String toString() {
		return "PileCheckResponse [forcePileFinish=" + forcePileFinish + "]";
	}
	
}
