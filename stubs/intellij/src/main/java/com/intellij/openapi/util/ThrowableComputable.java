// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.util;

/** A computation that may throw E. */
@FunctionalInterface
public interface ThrowableComputable<T, E extends Throwable> {
	T compute() throws E;
}
