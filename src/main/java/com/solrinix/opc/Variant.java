/*
 * Holds an integer tagged with a type code. The package-private constructor narrows the raw
 * gateway integer to that type's range, so values can be compared by iValue.
 */
package com.solrinix.opc;

/**
* OPC数据项的值（仿COM的VARIANT），服务器端只用整数值iValue。<br/>
* vt为PLC中的数据类型：3=I4，17=UI1，18=UI2，16=I1，2=I2，11=BOOL，0为未定（按项地址决定）。
* 
*/
public class Variant {
	static final short VT_EMPTY = 0, VT_I2 = 2, VT_I4 = 3, VT_BOOL = 11, VT_I1 = 16, VT_UI1 = 17, VT_UI2 = 18;
	final short vt;
	public int iValue;

	public Variant() {
		this(VT_EMPTY);
	}

	public Variant(short vt) {
		this.vt = vt;
	}

	/**
	* 按类型截取的值：如I1的200为-56，UI1的-1为255，BOOL非0为1。<br/>
	* 
	* @param vt
	*            数据类型！
	* @param value
	*            网关传来的整数！
	*/
	Variant(short vt, int value) {
		this.vt = vt;
		// Types without a case, such as I4 and EMPTY, keep the integer unchanged.
		switch (vt) {
		case VT_I1:
			value = (byte) value;
			break;
		case VT_UI1:
			value &= 0xFF;
			break;
		case VT_I2:
			value = (short) value;
			break;
		case VT_UI2:
			value &= 0xFFFF;
			break;
		case VT_BOOL:
			value = value != 0 ? 1 : 0;
			break;
		}
		this.iValue = value;
	}

	public String toString() {
		return Integer.toString(iValue);
	}
}
