/*
 * Splits the pattern text into one or more patterns as char arrays at construction, then tests
 * each text against them with a recursive backtracking matcher; a pattern must cover the whole
 * text to match.
 */
package com.zaldeza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 字符串模式匹配，用于库位号等编码。
 * 通配时'*'匹配任意个字符，'?'匹配一个字符；多模式时模式串以','或';'分隔，匹配其中任一即可。
 * 例如 "A01-*-01,A02-0?-*" 匹配 A01-05-01 和 A02-03-07。
 */
public class StringMatch{
	private final char[][] patterns;
	private final boolean wildcard;

	/**
	 * @param pattern 模式串
	 * @param wildcard 是否识别通配符'*'、'?'
	 * @param multi 是否为以','或';'分隔的多个模式
	 */
	public StringMatch(char[] pattern,boolean wildcard,boolean multi){
		this.wildcard=wildcard;
		List<char[]> list=new ArrayList<char[]>();
		if(multi){
			// Blank pieces are dropped, so "A*,,B*" yields two patterns; when none are left, no
			// text matches.
			for(String each:new String(pattern).split("[,;]")){
				each=each.trim();
				if(each.length()>0)list.add(each.toCharArray());
			}
		}else{
			list.add(pattern);
		}
		patterns=list.toArray(new char[list.size()][]);
	}

	/**
	 * @return text是否与某一个模式整体匹配
	 */
	public boolean multiMatchingString(char[] text){
		for(char[] pattern:patterns){
			if(matches(pattern,0,text,0))return true;
		}
		return false;
	}

	private boolean matches(char[] p,int pi,char[] t,int ti){
		while(pi<p.length){
			char c=p[pi];
			if(wildcard&&c=='*'){
				// A '*' tries every split from zero characters up to the rest of the text, so "A*"
				// matches "A" as well as "A12".
				for(int ii=ti;ii<=t.length;ii++){
					if(matches(p,pi+1,t,ii))return true;
				}
				return false;
			}
			if(ti>=t.length)return false;
			if(!(wildcard&&c=='?')&&c!=t[ti])return false;
			pi++;
			ti++;
		}
		return ti==t.length;
	}
}
