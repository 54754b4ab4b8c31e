// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution;

/** A run could not be prepared or started. */
public class ExecutionException extends Exception {
  public ExecutionException(String message) {
    super(message);
  }

  public ExecutionException(Throwable cause) {
    super(cause == null ? null : cause.getMessage(), cause);
  }

  public ExecutionException(String message, Throwable cause) {
    super(message, cause);
  }
}
