package com.solrinix.stock;

/**
* 设备状态的观察者：设备发生的错误都报给它。
* 
*/
public interface DeviceStatusObserver {
	/**
	* 报告错误！<br/>
	* 
	* @param source
	*            出错的设备（或其id、线程名）！
	* @param message
	*            错误消息！
	*/
	void emitError(Object source, String message);
}
