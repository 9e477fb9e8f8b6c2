/*
 * Response for the stacking check; its only flag is null when the reply leaves it out.
 */
package com.ralvolor.wcs.sdk.protocol;

public class PileCheckResponse extends BaseResponse {
	/**
	 * 是否强行叠层完成，
	 * 强行完成叠盘后源容器（托盘）剩余内容进行wcs入库
	 */
	private Boolean forcePileFinish;

	public Boolean getForcePileFinish() {
		return forcePileFinish;
	}

	public void setForcePileFinish(Boolean forcePileFinish) {
		this.forcePileFinish = forcePileFinish;
	}
}
