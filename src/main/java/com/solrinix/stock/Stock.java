/*
 * Holds one layout string for the client and uses default Java serialization, unlike the
 * Externalizable devices.
 */
package com.solrinix.stock;

import java.io.Serializable;

/**
* 库的布局，传给客户端：pxx为各排（制程线）的排列，以"; "分隔。
* 
*/
public class Stock implements Serializable {
	private static final long serialVersionUID = -8605105614032021001L;
	// 排序信息
	private String pxx;

	public String getPxx() {
		return pxx;
	}

	public void setPxx(String pxx) {
		this.pxx = pxx;
	}
}
