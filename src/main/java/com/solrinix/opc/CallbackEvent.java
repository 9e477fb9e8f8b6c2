/*
 * Carries the source group and tells listeners how many leading entries of its cached item and
 * old-value arrays belong to this change.
 */
package com.solrinix.opc;

import java.util.EventObject;

/**
* 组内数据项变化的通知，源为ItemGroup，变化的项和旧值在组的缓存数组前getCntItems()个位置。
* 
*/
public class CallbackEvent extends EventObject {
	private static final long serialVersionUID = -8605105614032030001L;
	private final int cntItems;

	CallbackEvent(ItemGroup source, int cntItems) {
		super(source);
		this.cntItems = cntItems;
	}

	/**
	* 本次变化的项数！<br/>
	* 
	* @return 缓存数组中有效的个数！
	*/
	public int getCntItems() {
		return cntItems;
	}
}
