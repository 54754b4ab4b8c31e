// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.testframework;

import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.ui.ConsoleViewContentType;
import org.jetbrains.annotations.NotNull;

/** Receives the output of test proxies. */
public interface Printer {
  void print(@NotNull String text, @NotNull ConsoleViewContentType contentType);

  void onNewAvailable(@NotNull Printable printable);

  void printHyperlink(@NotNull String text, HyperlinkInfo info);

  void mark();
}
