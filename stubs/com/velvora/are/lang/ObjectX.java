/*
 * Stand-in for the ARE platform's bean helper (the code maker's runtime, not served anywhere):
 * sets a property through its public one-argument setter, converting the text to the setter's type.
 */
package com.velvora.are.lang;

import com.velvora.are.ARE;

import java.lang.reflect.Method;

public class ObjectX {
	/**
	 * 设置对象属性。只考虑参数为字符串、数值或布尔型的setter，所以setX(String)优先于其他类型的setX；
	 * 没有对应setter的属性被忽略，设置失败时记录日志。
	 * 
	 * @param strict 替身中不使用，一律静默忽略
	 */
	public static void setPropertyX(Object obj, String name, String value, boolean strict) {
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		Method[] methods = obj.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (!methods[i].getName().equals(setter) || methods[i].getParameterTypes().length != 1)
				continue;
			Class type = methods[i].getParameterTypes()[0];
			try {
				Object arg = convert(value, type);
				if (arg == null)
					continue;
				methods[i].invoke(obj, new Object[] { arg });
			} catch (Exception e) {
				ARE.getLog().warn("Set property " + name + "=" + value + " failed", e);
			}
			return;
		}
		ARE.getLog().debug("No property " + name + " in " + obj.getClass().getName() + ", ignored");
	}

	/** @return 转换后的值，不能由字符串转换的类型返回null */
	private static Object convert(String value, Class type) {
		if (type == String.class)
			return value;
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(value.trim());
		if (type == long.class || type == Long.class)
			return Long.valueOf(value.trim());
		if (type == double.class || type == Double.class)
			return Double.valueOf(value.trim());
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(StringX.parseBoolean(value));
		return null;
	}
}
