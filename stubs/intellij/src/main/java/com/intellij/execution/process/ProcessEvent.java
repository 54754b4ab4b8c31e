// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.process;

import java.util.EventObject;
import org.jetbrains.annotations.NotNull;

/** Event of a {@link ProcessHandler}: the text for output events, the exit code for termination. */
public class ProcessEvent extends EventObject {
  private final String text;
  private final int exitCode;

  public ProcessEvent(@NotNull ProcessHandler source) {
    this(source, null, 0);
  }

  public ProcessEvent(@NotNull ProcessHandler source, String text) {
    this(source, text, 0);
  }

  public ProcessEvent(@NotNull ProcessHandler source, int exitCode) {
    this(source, null, exitCode);
  }

  private ProcessEvent(ProcessHandler source, String text, int exitCode) {
    super(source);
    this.text = text;
    this.exitCode = exitCode;
  }

  public @NotNull ProcessHandler getProcessHandler() {
    return (ProcessHandler) getSource();
  }

  public String getText() {
    return text;
  }

  public int getExitCode() {
    return exitCode;
  }
}
