// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.impl;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.filters.TextConsoleBuilderFactory;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.GenericProgramRunner;
import com.intellij.execution.runners.RunContentBuilder;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import org.jetbrains.annotations.NotNull;

/**
 * The host's plain run configuration kind, "Command": a real command run in the project's folder, its output shown in
 * a text console. The stand-in registers it, with its {@link Runner}, as the host's own.
 */
public class CommandConfigurationType implements ConfigurationType {
  public static final String ID = "Command";
  private final ConfigurationFactory factory = new ConfigurationFactory(this) {
    @Override
    public @NotNull RunConfiguration createTemplateConfiguration(@NotNull Project project) {
      return new Configuration(project, this);
    }
  };

  @Override
  public @NotNull String getDisplayName() {
    return ID;
  }

  @Override
  public String getConfigurationTypeDescription() {
    return "Runs a command";
  }

  @Override
  public Icon getIcon() {
    return null;
  }

  @Override
  public @NotNull String getId() {
    return ID;
  }

  @Override
  public ConfigurationFactory[] getConfigurationFactories() {
    return new ConfigurationFactory[] { factory };
  }

  /** A command (program and arguments) and the console that shows its output. */
  public static class Configuration extends RunConfigurationBase<Object> {
    private final List<String> command = new ArrayList<>();

    Configuration(Project project, ConfigurationFactory factory) {
      super(project, factory, null);
    }

    public void setCommand(@NotNull List<String> command) {
      this.command.clear();
      this.command.addAll(command);
    }

    @Override
    public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) {
      return (e, runner) -> {
        OSProcessHandler handler = new OSProcessHandler(new GeneralCommandLine(command).withWorkDirectory(getProject().getBasePath()));
        ConsoleView console = TextConsoleBuilderFactory.getInstance().createBuilder(getProject()).getConsole();
        console.attachToProcess(handler);
        return new DefaultExecutionResult(console, handler);
      };
    }

    @Override
    public @NotNull SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
      // In the platform, a SettingsEditor's resetEditorFrom loads a configuration into the form
      // and applyEditorTo writes the form back into it. Here both bodies are empty, so this editor
      // only shows the command, joined by spaces as it stood when the editor was made, and
      // applying it changes nothing.
      return new SettingsEditor<Configuration>() {
        @Override
        protected void resetEditorFrom(Configuration settings) {
        }

        @Override
        protected void applyEditorTo(Configuration settings) {
        }

        @Override
        protected JComponent createEditor() {
          return new JLabel(String.join(" ", command));
        }
      };
    }
  }

  /** Runs command configurations with the Run executor and shows their run content. */
  public static class Runner extends GenericProgramRunner<RunnerSettings> {
    @Override
    public @NotNull String getRunnerId() {
      return "CommandRunner";
    }

    @Override
    public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
      return profile instanceof Configuration && DefaultRunExecutor.EXECUTOR_ID.equals(executorId);
    }

    @Override
    protected RunContentDescriptor doExecute(@NotNull RunProfileState state, @NotNull ExecutionEnvironment environment)
        throws ExecutionException {
      return new RunContentBuilder(state.execute(environment.getExecutor(), this), environment).showRunContent(environment.getContentToReuse());
    }
  }
}
