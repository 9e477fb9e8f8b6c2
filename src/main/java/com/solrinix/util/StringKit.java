/*
 * Static helpers for fixed-width text and integer checks: paddingChar fills a string out to a
 * length on either side, and notNumber tests whether a string is an optional minus sign followed
 * by at least one digit.
 */
package com.solrinix.util;

/**
 * 字符串工具
 */
public class StringKit{
	private StringKit(){
	}

	/**
	 * 用pad把s补足到len个字符，left为true时补在左边；s不短于len时原样返回。
	 * 例如 paddingChar("7",3,'0',true) 得到 "007"
	 */
	public static String paddingChar(String s,int len,char pad,boolean left){
		if(s.length()>=len)return s;
		StringBuilder sb=new StringBuilder(len);
		if(!left)sb.append(s);
		for(int ii=s.length();ii<len;ii++){
			sb.append(pad);
		}
		if(left)sb.append(s);
		return sb.toString();
	}

	/**
	 * @return s不是整数(可带负号的数字串)时为true
	 */
	public static boolean notNumber(String s){
		if(s==null||s.length()==0)return true;
		int start=s.charAt(0)=='-'?1:0;
		// A lone "-" has no digits and so counts as not a number; Character.isDigit also accepts
		// non-ASCII digits.
		if(start==s.length())return true;
		for(int ii=start;ii<s.length();ii++){
			if(!Character.isDigit(s.charAt(ii)))return true;
		}
		return false;
	}
}
