/*
 * Stand-in for the ARE platform's exception (the code maker's runtime, not served anywhere).
 */
package com.velvora.are;

public class AREException extends Exception {
	private static final long serialVersionUID = 1L;

	public AREException(String message) {
		super(message);
	}

	public AREException(String message, Throwable cause) {
		super(message, cause);
	}
}
