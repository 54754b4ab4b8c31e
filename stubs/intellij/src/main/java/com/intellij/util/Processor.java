// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.util;

/** Receives items one by one; returning false stops the caller's iteration. */
@FunctionalInterface
public interface Processor<T> {
	boolean process(T t);
}
