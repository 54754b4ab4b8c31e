// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.testframework;

/** A node of a test tree. */
public abstract class AbstractTestProxy implements Printable {
  public abstract boolean isIgnored();
}
