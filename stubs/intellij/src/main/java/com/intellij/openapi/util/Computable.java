// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.util;

@FunctionalInterface
public interface Computable<T> {
	T compute();
}
