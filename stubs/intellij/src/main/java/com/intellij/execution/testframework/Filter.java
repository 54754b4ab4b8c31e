// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.testframework;

/** Selects test proxies. */
public abstract class Filter {
  public abstract boolean shouldAccept(AbstractTestProxy test);
}
