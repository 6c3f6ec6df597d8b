/*
 * Stand-in for the ARE platform's record field (the code maker's runtime, not served anywhere):
 * the attributes of JBO objects are Fields, whose meta data is the attribute's definition in its class.
 */
package com.velvora.are.dpx.recordset;

import com.velvora.are.lang.DataElement;

import java.util.Properties;

public class Field extends DataElement {
	private Field metaData = null;

	/** 业务对象类中的属性定义 */
	public Field(String name, String label, int type, int length, Properties properties) {
		super(name, label, type, length, properties);
	}

	/** 按属性定义创建业务对象的属性 */
	public Field(Field metaData) {
		super(metaData);
		this.metaData = metaData;
	}

	public Field getMetaData() {
		return metaData;
	}

	/** @return 属性的format */
	public String getFormat() {
		return getProperty("format");
	}
}
