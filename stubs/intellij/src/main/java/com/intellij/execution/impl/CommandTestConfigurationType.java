// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// The host's plain test framework: in a shell script (.sh), each function `test...() {` is a test (TestFinderHelper).
// A "CommandTest" run sources the script and calls the chosen test functions one after another, each in a subshell;
// a test passes when it exits with 0. Its progress goes out as test events (SMTRunnerEventsListener.TEST_STATUS).
package com.intellij.execution.impl;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.LazyRunConfigurationProducer;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.lineMarker.ExecutorAction;
import com.intellij.execution.lineMarker.RunLineMarkerContributor;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsListener;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.testIntegration.TestFinderHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.jetbrains.annotations.NotNull;

public class CommandTestConfigurationType extends CommandConfigurationType {
  public static final CommandTestConfigurationType INSTANCE = new CommandTestConfigurationType();
  private final ConfigurationFactory factory = new ConfigurationFactory(this) {
    @Override
    public @NotNull RunConfiguration createTemplateConfiguration(@NotNull Project project) {
      return new Configuration(project, this);
    }
  };

  @Override
  public @NotNull String getDisplayName() {
    return "CommandTest";
  }

  @Override
  public @NotNull String getId() {
    return "CommandTest";
  }

  @Override
  public ConfigurationFactory[] getConfigurationFactories() {
    return new ConfigurationFactory[] { factory };
  }

  /** The names of the tests an element stands for: itself, or every test of a file. */
  static List<String> tests(PsiElement element) {
    List<PsiElement> all = element instanceof PsiFile ? Arrays.asList(element.getChildren()) : List.of(element);
    return all.stream().filter(TestFinderHelper::isTest).map(PsiElement::getText).collect(Collectors.toList());
  }

  /** Runs some tests of one script. */
  public static class Configuration extends CommandConfigurationType.Configuration {
    private String path;
    private List<String> tests = List.of();

    Configuration(Project project, ConfigurationFactory factory) {
      super(project, factory);
    }

    void set(String path, List<String> tests) {
      this.path = path;
      this.tests = tests;
      List<String> command = new ArrayList<>(List.of("sh", "-c",
          ". \"$0\"; for t; do echo \"#start $t\"; ( $t ); echo \"#end $t $?\"; done", path));
      command.addAll(tests);
      setCommand(command);
      setName(tests.size() == 1 ? tests.get(0) : new java.io.File(path).getName());
    }

    @Override
    public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) {
      RunProfileState state = super.getState(executor, environment);
      return (e, runner) -> {
        DefaultExecutionResult result = (DefaultExecutionResult) state.execute(e, runner);
        result.getProcessHandler().addProcessListener(new Events(result));
        return result;
      };
    }

    /** Turns the script's `#start name` / `#end name code` lines into test events. */
    private class Events implements ProcessListener {
      private final SMTestProxy.SMRootTestProxy root = new SMTestProxy.SMRootTestProxy();
      private final SMTRunnerEventsListener publisher = getProject().getMessageBus().syncPublisher(SMTRunnerEventsListener.TEST_STATUS);
      private final StringBuilder line = new StringBuilder();
      private SMTestProxy current;
      private long started;

      Events(DefaultExecutionResult result) {
        root.setHandler(result.getProcessHandler());
        root.setLocator((protocol, name, project, scope) -> {
          VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);
          PsiFile psi = file == null ? null : PsiManager.getInstance(project).findFile(file);
          return psi == null ? List.of() : Arrays.stream(psi.getChildren())
              .filter(c -> c.getText().equals(name) && TestFinderHelper.isTest(c)).limit(1)
              .map(c -> new PsiLocation<>(project, c)).collect(Collectors.toList());
        });
      }

      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        if (outputType != ProcessOutputTypes.STDOUT) {
          if (current != null) current.addOutput(event.getText(), ConsoleViewContentType.ERROR_OUTPUT);
          return;
        }
        synchronized (line) {
          for (char c : event.getText().toCharArray()) {
            line.append(c);
            if (c == '\n') {
              onLine(line.toString());
              line.setLength(0);
            }
          }
        }
      }

      private void onLine(String text) {
        String[] words = text.trim().split(" ");
        if (words[0].equals("#start") && words.length == 2) {
          current = new SMTestProxy(words[1], false, "sh://" + words[1]);
          root.addChild(current);
          current.setStarted();
          started = System.currentTimeMillis();
          publisher.onTestStarted(current);
        } else if (words[0].equals("#end") && words.length == 3 && current != null) {
          current.setDuration(System.currentTimeMillis() - started);
          if (words[2].equals("0")) current.setFinished();
          else current.setTestFailed("exit code " + words[2], null, false);
          publisher.onTestFinished(current);
          current = null;
        } else if (current != null) {
          current.addOutput(text, ConsoleViewContentType.NORMAL_OUTPUT);
        }
      }
    }
  }

  /** Makes a test run of the test (or test file) at the context's place. */
  public static class Producer extends LazyRunConfigurationProducer<Configuration> {
    @Override
    public @NotNull ConfigurationFactory getConfigurationFactory() {
      return INSTANCE.factory;
    }

    @Override
    protected boolean setupConfigurationFromContext(@NotNull Configuration configuration, @NotNull ConfigurationContext context,
        @NotNull Ref<PsiElement> sourceElement) {
      PsiElement element = context.getPsiLocation();
      VirtualFile file = element == null ? null : element.getContainingFile().getVirtualFile();
      List<String> tests = element == null ? List.of() : tests(element);
      if (file == null || tests.isEmpty()) return false;
      configuration.set(file.getPath(), tests);
      return true;
    }

    @Override
    public boolean isConfigurationFromContext(@NotNull Configuration configuration, @NotNull ConfigurationContext context) {
      PsiElement element = context.getPsiLocation();
      VirtualFile file = element == null ? null : element.getContainingFile().getVirtualFile();
      return file != null && file.getPath().equals(configuration.path) && tests(element).equals(configuration.tests);
    }
  }

  /** The gutter mark "Run Test" on a test. */
  public static class Marker extends RunLineMarkerContributor {
    @Override
    public Info getInfo(@NotNull PsiElement element) {
      return TestFinderHelper.isTest(element) ? new Info(null, ExecutorAction.getActions(0), e -> "Run Test") : null;
    }
  }
}
