/*
 * Static helpers split an int into its two low bytes and format a value as upper-case hex.
 */
package com.ralvolor.wcs.server;

public class aaa {
	public static void main(String[] args) {
		throw new Error("Unresolved compilation problems: \n\tThe method toHexString(byte) is undefined for the type aaa\n\tThe method toHexString(byte) is undefined for the type aaa\n");
	}

	/**
	 * For 0x1234 this gives 0x12 (18), and IntToHexLow gives 0x34 (52).
	 */
	public static int IntToHexHigh(int nId) {
		int nHigh = (nId & 0xff00) >> 8;
		return nHigh;
	}

	public static int IntToHexLow(int nId) {
		int nLow = (nId & 0xff);
		return nLow;
	}

	/**
	 * byte转换成字符串
	 */
	public static String hexToString(int val) {
		String byteStr = "";
		// Values below 16 get a leading zero, so 10 becomes "0A".
		if (val < 16) {
			byteStr = '0' + Integer.toHexString(val);
		} else {
			byteStr = Integer.toHexString(val);
		}
		byteStr = byteStr.toUpperCase();

		return byteStr;
	}
}
