// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.testframework.sm.runner.states;

/** State of a test. */
public interface TestStateInfo {
  /** How far a test got and how it ended. */
  enum Magnitude {
    /**
     * The platform's enum also has skipped, complete and terminated states, in another order.
     */
    NOT_RUN_INDEX, RUNNING_INDEX, PASSED_INDEX, IGNORED_INDEX, FAILED_INDEX, ERROR_INDEX
  }
}
