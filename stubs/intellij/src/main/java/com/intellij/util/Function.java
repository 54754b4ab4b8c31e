// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.util;

/** A function of one argument. */
@FunctionalInterface
public interface Function<Param, Result> {
	Result fun(Param param);
}
