// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

/** Keys telling which stream a piece of process output came from; compared by identity. */
public final class ProcessOutputTypes {
  public static final Key<Object> SYSTEM = Key.create("system");
  public static final Key<Object> STDOUT = Key.create("stdout");
  public static final Key<Object> STDERR = Key.create("stderr");

  private ProcessOutputTypes() {
  }
}
