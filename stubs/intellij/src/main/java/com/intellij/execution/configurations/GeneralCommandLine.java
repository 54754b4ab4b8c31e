// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/** A real command: program, arguments and working directory, started as an OS process. */
public class GeneralCommandLine {
  private final List<String> command = new ArrayList<>();
  private File workDirectory;

  public GeneralCommandLine(@NotNull List<String> command) {
    this.command.addAll(command);
  }

  public @NotNull GeneralCommandLine withWorkDirectory(String path) {
    workDirectory = path == null ? null : new File(path);
    return this;
  }

  public @NotNull Process createProcess() throws ExecutionException {
    try {
      return new ProcessBuilder(command).directory(workDirectory).start();
    } catch (IOException e) {
      throw new ExecutionException(e.getMessage());
    }
  }

  public @NotNull String getCommandLineString() {
    return String.join(" ", command);
  }

  @Override
  public String toString() {
    return getCommandLineString();
  }
}
