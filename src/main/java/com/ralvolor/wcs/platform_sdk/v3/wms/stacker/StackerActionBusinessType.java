/*
 * String constants for StackerActionCheckRequest's businessType, each equal to its name.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.stacker;

public interface StackerActionBusinessType {
	public static final String after = "after"; 
	public static final String before = "before"; 
}
