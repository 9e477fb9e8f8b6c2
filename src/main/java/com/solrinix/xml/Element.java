/*
 * A serializable tree node holding a tag name, an ordered attribute list with unique names and an
 * ordered child list; RootElementGenerator builds it from a DOM, and callers then query children
 * by tag name. Every tag lookup compares with equals against the direct children only, in
 * insertion order, so grandchildren are never searched.
 */
package com.solrinix.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 可序列化的XML元素：标签名、属性和子元素，服务端读入后可整个传给客户端
 */
public class Element implements Serializable{
	private static final long serialVersionUID=1L;
	private final String tagName;
	private final List<Attribute> attributes=new ArrayList<Attribute>();
	private final List<Element> children=new ArrayList<Element>();

	public Element(String tagName){
		this.tagName=tagName;
	}

	public String getTagName(){
		return tagName;
	}

	/**
	 * 增加属性，同名属性被替换
	 */
	public void addAttibute(Attribute attr){
		// The linear scan keeps names unique: a repeated name overwrites the value at the first
		// insertion's position instead of appending, so attribute order stays that of first
		// insertion.
		for(int ii=0;ii<attributes.size();ii++){
			if(attributes.get(ii).getName().equals(attr.getName())){
				attributes.set(ii,attr);
				return;
			}
		}
		attributes.add(attr);
	}

	/**
	 * @return 属性值，没有该属性时为null
	 */
	public String getAttributeValue(String name){
		for(Attribute attr:attributes){
			if(attr.getName().equals(name))return attr.getValue();
		}
		return null;
	}

	public void addChild(Element child){
		children.add(child);
	}

	/**
	 * @return 所有子元素
	 */
	public Iterator getChildren(){
		return children.iterator();
	}

	/**
	 * @return 标签名为tag的子元素
	 */
	public Iterator getChildren(String tag){
		// The matches are copied into a fresh list, so the returned iterator is unaffected by
		// later addChild calls.
		List<Element> list=new ArrayList<Element>();
		storeChildren(tag,list);
		return list.iterator();
	}

	/**
	 * @return 第一个标签名为tag的子元素，没有时为null
	 */
	public Element getChild(String tag){
		for(Element child:children){
			if(child.tagName.equals(tag))return child;
		}
		return null;
	}

	public int getChildrenCount(String tag){
		int count=0;
		for(Element child:children){
			if(child.tagName.equals(tag))count++;
		}
		return count;
	}

	public boolean existsChild(String tag){
		return getChild(tag)!=null;
	}

	/**
	 * 将标签名为tag的子元素依次加到target末尾
	 */
	public void storeChildren(String tag,List target){
		for(Element child:children){
			if(child.tagName.equals(tag))target.add(child);
		}
	}

	public String toString(){
		return tagName;
	}
}
