/*
 * Stores a connection's class name and named string properties, kept in insertion order.
 */
package com.velvora.oti.util;

import java.util.LinkedHashMap;

/**
 * <p>描述：保存连接描述信息的对象
 */
public class ConnectionDescribe extends OTIDescribe {
	private String className;//连接类名

	private LinkedHashMap properties = new LinkedHashMap();//扩展属性，按设置顺序

	public final String getClassName() {
		return className;
	}

	public final void setClassName(String className) {
		this.className = className;
	}

	public void setProperty(String name, String value) {
		// Setting an existing name replaces its value but keeps its first position.
		properties.put(name, value);
	}

	public String getProperty(String name) {
		return (String) properties.get(name);
	}

	/**
	 * @return 属性名，按设置顺序
	 */
	public String[] getProperties() {
		return (String[]) properties.keySet().toArray(new String[0]);
	}
}
