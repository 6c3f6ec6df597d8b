/*
 * Stand-in for the ARE platform's service interface (the code maker's runtime, not served anywhere).
 */
package com.velvora.are;

public interface AREService {
	public void init() throws AREException;
}
