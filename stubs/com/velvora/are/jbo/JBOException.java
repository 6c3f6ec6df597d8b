/*
 * Stand-in for the ARE platform's JBO exception (the code maker's runtime, not served anywhere).
 */
package com.velvora.are.jbo;

public class JBOException extends Exception {
	private static final long serialVersionUID = 1L;

	public JBOException(String message) {
		super(message);
	}

	public JBOException(String message, Throwable cause) {
		super(message, cause);
	}
}
