/*
 * Carries one mutable name, with final accessors that subclasses cannot override.
 */
package com.velvora.oti.util;

/**
 * <p>描述：OTI配置描述对象的公共部分
 */
public class OTIDescribe {
	private String name;//名称

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}
}
