/*
 * Called on the connector's receiving thread after a group's values change.
 */
package com.solrinix.opc;

import java.util.EventListener;

/**
* 组内数据变化的监听者（设备）。
* 
*/
public interface CallbackListener extends EventListener {
	void dataChanged(CallbackEvent evt);
}
