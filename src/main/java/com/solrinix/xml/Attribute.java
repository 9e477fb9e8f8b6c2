/*
 * An immutable, serializable name-value pair that Element keeps in its attribute list and
 * RootElementGenerator fills from parsed XML attributes.
 */
package com.solrinix.xml;

import java.io.Serializable;

/**
 * XML元素的一个属性（名称和值）
 */
public class Attribute implements Serializable{
	private static final long serialVersionUID=1L;
	private final String name;
	private final String value;

	public Attribute(String name,String value){
		this.name=name;
		this.value=value;
	}

	public String getName(){
		return name;
	}

	public String getValue(){
		return value;
	}
}
