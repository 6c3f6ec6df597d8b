/*
 * Stand-in for the ARE platform's data element (the code maker's runtime, not served anywhere),
 * written from how OTI calls it: a named, typed value of a given length with extra properties.
 * Type codes: 0 string, 1 int, 2 long, 4 double, 8 boolean, 16 date.
 */
package com.velvora.are.lang;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class DataElement {
	/** 日期值与字符串互转的格式 */
	private static final String DATE_FORMAT = "yyyy/MM/dd";

	private String name;
	private String label;
	private int type;
	private int length;
	private Properties properties;
	private Object value = null;

	public DataElement(String name, String label, int type, int length, Properties properties) {
		this.name = name;
		this.label = (label == null) ? name : label;
		this.type = type;
		this.length = length;
		this.properties = (properties == null) ? new Properties() : properties;
	}

	/** 按定义复制一个无值的数据元素 */
	protected DataElement(DataElement definition) {
		this(definition.name, definition.label, definition.type, definition.length, definition.properties);
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public int getType() {
		return type;
	}

	public int getLength() {
		return length;
	}

	public String getProperty(String propertyName) {
		return properties.getProperty(propertyName);
	}

	public boolean isNull() {
		return value == null;
	}

	public void setNull() {
		value = null;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/** @return 值的字符串形式，空值时为"" */
	public String getString() {
		if (value == null)
			return "";
		if (value instanceof Date)
			return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
		return value.toString();
	}

	public int getInt() {
		if (value instanceof Number)
			return ((Number) value).intValue();
		return isNull() ? 0 : Integer.parseInt(getString().trim());
	}

	public long getLong() {
		if (value instanceof Number)
			return ((Number) value).longValue();
		return isNull() ? 0 : Long.parseLong(getString().trim());
	}

	public double getDouble() {
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		return isNull() ? 0 : Double.parseDouble(getString().trim());
	}

	public boolean getBoolean() {
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		return StringX.parseBoolean(getString());
	}

	/** @return 日期值，字符串按yyyy/MM/dd解析，不能解析时为null */
	public Date getDate() {
		if (value == null || value instanceof Date)
			return (Date) value;
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(getString().trim());
		} catch (ParseException e) {
			return null;
		}
	}
}
