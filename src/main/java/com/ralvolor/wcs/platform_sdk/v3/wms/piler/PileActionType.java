/*
 * String constants for the pile action phases; each value equals its constant's name and fills
 * PileActionRequest's actionType.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.piler;

public interface PileActionType {
	public static final String insertStart = "insertStart"; 
	public static final String removeStart = "removeStart"; 
	public static final String insertFinish = "insertFinish"; 
	public static final String removeFinish = "removeFinish"; 
}
