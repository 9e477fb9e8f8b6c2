/*
 * String constants for GrabActionRequest.actionType, marking the start and finish of inserting or
 * removing material.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.grabber;

public interface GrabActionType {
	/**放物料开始*/
	public static final String insertStart = "insertStart";
	/**取物料开始*/
	public static final String removeStart = "removeStart";
	/**放物料完成*/
	public static final String insertFinish = "insertFinish";
	/**取物料完成*/
	public static final String removeFinish = "removeFinish";
}
