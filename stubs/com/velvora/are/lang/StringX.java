/*
 * Stand-in for the ARE platform's string helper (the code maker's runtime, not served anywhere).
 */
package com.velvora.are.lang;

public class StringX {
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** "true"、"yes"、"1"（不分大小写）为真 */
	public static boolean parseBoolean(String s) {
		if (s == null)
			return false;
		s = s.trim();
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
	}
}
