/*
 * Stand-in for the ARE platform's JBO object (the code maker's runtime, not served anywhere):
 * one object of a BizObjectClass, its attributes Fields made from the class's definitions.
 */
package com.velvora.are.jbo;

import com.velvora.are.dpx.recordset.Field;
import com.velvora.are.lang.DataElement;

public class BizObject {
	private BizObjectClass bizObjectClass;
	private Field[] attributes;

	public BizObject(BizObjectClass bizObjectClass) {
		this.bizObjectClass = bizObjectClass;
		attributes = new Field[bizObjectClass.attributes.length];
		for (int i = 0; i < attributes.length; i++)
			attributes[i] = new Field(bizObjectClass.attributes[i]);
	}

	public BizObjectClass getBizObjectClass() {
		return bizObjectClass;
	}

	public DataElement[] getAttributes() {
		return attributes;
	}

	public int getAttributeNumber() {
		return attributes.length;
	}

	/** @return 第index个属性，超出范围时为null */
	public DataElement getAttribute(int index) throws JBOException {
		return (index >= 0 && index < attributes.length) ? attributes[index] : null;
	}

	/** @return 名为name（不分大小写）的属性，没有时为null */
	public DataElement getAttribute(String name) throws JBOException {
		for (int i = 0; i < attributes.length; i++)
			if (attributes[i].getName().equalsIgnoreCase(name))
				return attributes[i];
		return null;
	}

	/** 取得另一对象中同名属性的值 */
	public void setAttributesValue(BizObject bo) throws JBOException {
		for (int i = 0; i < attributes.length; i++) {
			DataElement de = bo.getAttribute(attributes[i].getName());
			if (de != null)
				attributes[i].setValue(de.getValue());
		}
	}
}
