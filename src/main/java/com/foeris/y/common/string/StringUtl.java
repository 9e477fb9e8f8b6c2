/*
 * Static null-tolerant helpers for blank checks and length-capped prefixes.
 */
package com.foeris.y.common.string;

/**
 * 字符串工具
 */
public class StringUtl {

	/**
	 * null 或空串（只含空白也算空）
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	/**
	 * 最多取前 length 个字符，null 返回空串
	 */
	public static String getString(String s, int length) {
		if (s == null) {
			return "";
		}
		// Returns s itself when it is short enough; a negative length makes substring throw.
		return s.length() > length ? s.substring(0, length) : s;
	}
}
