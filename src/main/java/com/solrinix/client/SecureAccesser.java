/*
 * A static helper returns whether a reply succeeded and, on failure, shows its message in an error
 * dialog; the private constructor prevents instances.
 */
package com.solrinix.client;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * 客户端使用的RemoteAccesser：请求失败时向用户显示错误信息
 */
public class SecureAccesser extends RemoteAccesser{
	private SecureAccesser(){
		super(null);
	}

	/**
	 * @return 请求是否成功；失败时在parent上显示错误信息
	 */
	public static boolean isSuccess(ObjectFromServlet ofs,Component parent){
		if(ofs.isSuccess())return true;
		JOptionPane.showMessageDialog(parent,String.valueOf(ofs.getReturnedValue()),
			"Error",JOptionPane.ERROR_MESSAGE);
		return false;
	}
}
