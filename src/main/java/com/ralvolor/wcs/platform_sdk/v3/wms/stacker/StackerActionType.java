/*
 * String constants for StackerActionCheckRequest's actionType; each value equals its constant's
 * name.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.stacker;

public interface StackerActionType {
	public static final String take = "take"; 
	public static final String takeFinish = "takeFinish"; 
	public static final String put = "put"; 
	public static final String putFinish = "putFinish"; 
}
