// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

/**
 * A category logger over java.util.logging: debug is FINE, info is INFO, warn is WARNING and error
 * is SEVERE. Errors are only logged, never thrown.
 */
public class Logger {
	private final java.util.logging.Logger delegate;

	protected Logger(String category) {
		this.delegate = java.util.logging.Logger.getLogger(category);
	}

	public static Logger getInstance(String category) {
		return new Logger(category);
	}

	public static Logger getInstance(Class<?> cls) {
		return new Logger(cls.getName());
	}

	public boolean isDebugEnabled() {
		return delegate.isLoggable(Level.FINE);
	}

	public void debug(String message) {
		delegate.log(Level.FINE, message);
	}

	public void debug(Throwable t) {
		delegate.log(Level.FINE, String.valueOf(t), t);
	}

	public void debug(String message, Throwable t) {
		delegate.log(Level.FINE, message, t);
	}

	public void info(String message) {
		delegate.log(Level.INFO, message);
	}

	public void info(String message, Throwable t) {
		delegate.log(Level.INFO, message, t);
	}

	public void warn(String message) {
		delegate.log(Level.WARNING, message);
	}

	public void warn(Throwable t) {
		delegate.log(Level.WARNING, String.valueOf(t), t);
	}

	public void warn(String message, Throwable t) {
		delegate.log(Level.WARNING, message, t);
	}

	public void error(String message) {
		delegate.log(Level.SEVERE, message);
	}

	public void error(Throwable t) {
		delegate.log(Level.SEVERE, String.valueOf(t), t);
	}

	public void error(String message, Throwable t) {
		delegate.log(Level.SEVERE, message, t);
	}
}
