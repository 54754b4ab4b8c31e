// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.util;

@FunctionalInterface
public interface Producer<T> {
	T produce();
}
