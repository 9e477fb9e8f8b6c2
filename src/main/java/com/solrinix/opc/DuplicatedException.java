/*
 * Thrown by OpcConnector.addGroup when a group name is already registered.
 */
package com.solrinix.opc;

/**
* 配置OPC时组名重复。
* 
*/
public class DuplicatedException extends Exception {
	private static final long serialVersionUID = -8605105614032031001L;

	public DuplicatedException(String message) {
		super(message);
	}
}
