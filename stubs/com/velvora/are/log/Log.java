/*
 * Stand-in for the ARE platform's log (the code maker's runtime, not served anywhere):
 * hands each call on to java.util.logging.
 */
package com.velvora.are.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
	private Logger logger;

	public Log(String name) {
		logger = Logger.getLogger(name);
	}

	public boolean isTraceEnabled() {
		return logger.isLoggable(Level.FINEST);
	}

	public void trace(Object message) {
		log(Level.FINEST, message, null);
	}

	public void debug(Object message) {
		log(Level.FINE, message, null);
	}

	public void debug(Object message, Throwable t) {
		log(Level.FINE, message, t);
	}

	public void warn(Object message) {
		log(Level.WARNING, message, null);
	}

	public void warn(Object message, Throwable t) {
		log(Level.WARNING, message, t);
	}

	public void error(Object message) {
		log(Level.SEVERE, message, null);
	}

	private void log(Level level, Object message, Throwable t) {
		if (t == null && message instanceof Throwable)
			t = (Throwable) message;
		logger.log(level, String.valueOf(message), t);
	}
}
