/*
 * Adds nothing to Device. The no-arg constructor lets Externalizable rebuild it, and the inherited
 * readExternal restores the id.
 */
package com.solrinix.stock;

/**
* 子系统：只有设备共有的状态（id、故障和提示消息、在线）。
* 
*/
public class Subsystem extends Device {
	private static final long serialVersionUID = -8605105614032019001L;

	/**
	* 空构造函数！
	* 
	*/
	public Subsystem() {
		super("");
	}

	/**
	* 构造子系统！<br/>
	* 
	* @param ID
	*            子系统的id！
	*/
	public Subsystem(String ID) {
		super(ID);
	}
}
