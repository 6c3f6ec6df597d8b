/*
 * Stand-in for the ARE platform's JBO class (the code maker's runtime, not served anywhere):
 * a class defined in the ARE configuration, stored in one database table.
 */
package com.velvora.are.jbo;

import com.velvora.are.dpx.recordset.Field;
import com.velvora.are.lang.DataElement;

public class BizObjectClass {
	private String absoluteName;
	private String table;
	Field[] attributes;

	BizObjectClass(String absoluteName, String table, Field[] attributes) {
		this.absoluteName = absoluteName;
		this.table = table;
		this.attributes = attributes;
	}

	public String getAbsoluteName() {
		return absoluteName;
	}

	String getTable() {
		return table;
	}

	public DataElement[] getAttributes() {
		return attributes;
	}

	public int getAttributeNumber() {
		return attributes.length;
	}
}
