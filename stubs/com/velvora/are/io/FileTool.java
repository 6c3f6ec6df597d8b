/*
 * Stand-in for the ARE platform's file helper (the code maker's runtime, not served anywhere).
 */
package com.velvora.are.io;

import java.io.File;

public class FileTool {
	/** @return 文件（相对当前目录或绝对路径），不存在时为null */
	public static File findFile(String name) {
		if (name == null)
			return null;
		File f = new File(name);
		return f.exists() ? f : null;
	}
}
