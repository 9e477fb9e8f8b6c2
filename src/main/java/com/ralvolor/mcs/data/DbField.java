/*
 * Serializable pair of a table field's code and display name, with plain accessors.
 */
package com.ralvolor.mcs.data;

import java.io.Serializable;

/**
 * 接口表的一个字段：字段名(code)和显示名称(name)。toString()返回字段名，可直接拼入SQL
 */
public class DbField implements Serializable{
	private static final long serialVersionUID=1L;
	private String code;
	private String name;

	public String getCode(){
		return code;
	}

	public void setCode(String code){
		this.code=code;
	}

	public String getName(){
		return name;
	}

	public void setName(String name){
		this.name=name;
	}

	/**
	 * Returns null while code is unset, which shows as "null" when concatenated.
	 */
	public String toString(){
		return code;
	}
}
