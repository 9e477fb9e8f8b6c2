/*
 * Parses an XML file with the JDK's DOM parser and copies its root element into the serializable
 * Element tree. fromXml parses the file, then convert recurses depth-first, copying each node's
 * attributes and then its element children in document order.
 */
package com.solrinix.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 读XML文件，生成Element树
 */
public class RootElementGenerator{
	private RootElementGenerator(){
	}

	/**
	 * @return XML文件的根元素
	 */
	public static Element fromXml(File file)throws Exception{
		DocumentBuilder builder=DocumentBuilderFactory.newInstance().newDocumentBuilder();
		org.w3c.dom.Element root=builder.parse(file).getDocumentElement();
		return convert(root);
	}

	private static Element convert(org.w3c.dom.Element node){
		Element result=new Element(node.getTagName());
		NamedNodeMap attrs=node.getAttributes();
		for(int ii=0;ii<attrs.getLength();ii++){
			Node attr=attrs.item(ii);
			result.addAttibute(new Attribute(attr.getNodeName(),attr.getNodeValue()));
		}
		NodeList nodes=node.getChildNodes();
		for(int ii=0;ii<nodes.getLength();ii++){
			Node child=nodes.item(ii);
			// Only element children are copied; text, comments and other node kinds are dropped,
			// so element text content does not reach the tree.
			if(child.getNodeType()==Node.ELEMENT_NODE){
				result.addChild(convert((org.w3c.dom.Element)child));
			}
		}
		return result;
	}
}
