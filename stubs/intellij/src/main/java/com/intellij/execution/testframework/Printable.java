// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.testframework;

import org.jetbrains.annotations.NotNull;

/** Something that prints itself on a {@link Printer}. */
public interface Printable {
  void printOn(@NotNull Printer printer);
}
