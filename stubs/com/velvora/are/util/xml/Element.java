/*
 * Stand-in for the ARE platform's XML element (the code maker's runtime, not served anywhere):
 * a view of a DOM element of the JDK.
 */
package com.velvora.are.util.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Element {
	private org.w3c.dom.Element element;

	Element(org.w3c.dom.Element element) {
		this.element = element;
	}

	/** @return 第一个名为name的子节点，没有时为null */
	public Element getChild(String name) {
		List children = getChildren(name);
		return children.isEmpty() ? null : (Element) children.get(0);
	}

	/** @return 名为name的子节点 */
	public List getChildren(String name) {
		ArrayList children = new ArrayList();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(n.getNodeName())))
				children.add(new Element((org.w3c.dom.Element) n));
		}
		return children;
	}

	/** @return 所有子节点 */
	public List getChildren() {
		return getChildren(null);
	}

	/** @return 属性值，没有此属性时为null */
	public String getAttributeValue(String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/** @return 所有属性名（JBO替身读取属性定义时使用） */
	public String[] getAttributeNames() {
		NamedNodeMap attributes = element.getAttributes();
		String[] names = new String[attributes.getLength()];
		for (int i = 0; i < names.length; i++)
			names[i] = attributes.item(i).getNodeName();
		return names;
	}

	public String getTextTrim() {
		return element.getTextContent().trim();
	}
}
