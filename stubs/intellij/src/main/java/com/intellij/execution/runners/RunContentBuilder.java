// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionResult;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.execution.ui.RunContentDescriptor;
import javax.swing.JComponent;
import javax.swing.JPanel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Makes the content descriptor of a started run from its result: console, process and the profile's name. */
public class RunContentBuilder {
  private final ExecutionResult result;
  private final ExecutionEnvironment environment;

  public RunContentBuilder(@NotNull ExecutionResult result, @NotNull ExecutionEnvironment environment) {
    this.result = result;
    this.environment = environment;
  }

  /** The descriptor to reuse is not changed: a new one is returned. */
  public @NotNull RunContentDescriptor showRunContent(@Nullable RunContentDescriptor reuseContent) {
    ExecutionConsole console = result.getExecutionConsole();
    JComponent component = console != null ? console.getComponent() : new JPanel();
    RunContentDescriptor descriptor = new RunContentDescriptor(console, result.getProcessHandler(), component,
        environment.getRunProfile().getName());
    descriptor.setExecutionId(environment.getExecutionId());
    return descriptor;
  }
}
