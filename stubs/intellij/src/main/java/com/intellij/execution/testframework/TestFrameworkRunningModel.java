// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.testframework;

/** The model of a running test tree; nothing is asked of it here. */
public interface TestFrameworkRunningModel {
}
