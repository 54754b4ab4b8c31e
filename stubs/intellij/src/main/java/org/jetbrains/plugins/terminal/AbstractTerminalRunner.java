// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package org.jetbrains.plugins.terminal;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.terminal.JBTerminalWidget;
import com.jediterm.terminal.TtyConnector;
import com.pty4j.PtyProcess;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens terminal sessions: a subclass makes the process, its handler and its connector; a session
 * starts the process in place, connects a {@link JBTerminalWidget} to it and start-notifies the handler.
 */
public abstract class AbstractTerminalRunner<T extends Process> {
  private static final Logger LOG = Logger.getLogger(AbstractTerminalRunner.class.getName());

  protected final Project myProject;

  public AbstractTerminalRunner(@NotNull Project project) {
    myProject = project;
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  protected abstract T createProcess(@Nullable String directory) throws ExecutionException;

  protected T createProcess(@Nullable String directory, @Nullable String commandHistoryFilePath) throws ExecutionException {
    return createProcess(directory);
  }

  protected abstract ProcessHandler createProcessHandler(T process);

  protected abstract String getTerminalConnectionName(T process);

  protected abstract TtyConnector createTtyConnector(T process);

  public abstract String runningTargetName();

  /** A widget with a started session; deferSessionUntilFirstShown is not used: the session starts at once. */
  public @NotNull JBTerminalWidget createTerminalWidget(@NotNull Disposable parent, @Nullable VirtualFile currentWorkingDirectory,
      boolean deferSessionUntilFirstShown) {
    JBTerminalWidget widget = new JBTerminalWidget(myProject, parent);
    openSessionInDirectory(widget, currentWorkingDirectory != null ? currentWorkingDirectory.getPath() : null);
    return widget;
  }

  /** Starts a process in the directory and connects the widget to it; a failure is logged and leaves the widget empty. */
  public void openSessionInDirectory(@NotNull JBTerminalWidget terminalWidget, @Nullable String directory) {
    try {
      T process = createProcess(directory, null);
      ProcessHandler handler = createProcessHandler(process);
      TtyConnector connector = createTtyConnector(process);
      if (connector == null) {
        throw new ExecutionException("No connector for " + getTerminalConnectionName(process));
      }
      terminalWidget.start(connector);
      if (handler != null) {
        handler.startNotify();
      }
    } catch (ExecutionException | RuntimeException e) {
      LOG.log(Level.WARNING, "Cannot open a " + runningTargetName() + " terminal session", e);
    }
  }

  /** Handler of a pty process: reports its end with the exit code; its output is read by the terminal, not here. */
  public static class PtyProcessHandler extends ProcessHandler {
    private final PtyProcess process;
    private final String presentableName;
    private final AtomicBoolean watching = new AtomicBoolean();

    public PtyProcessHandler(@NotNull PtyProcess process, @NotNull String presentableName) {
      this.process = process;
      this.presentableName = presentableName;
    }

    public @NotNull PtyProcess getProcess() {
      return process;
    }

    @Override
    public void startNotify() {
      super.startNotify();
      watch();
    }

    private void watch() {
      if (!watching.compareAndSet(false, true)) {
        return;
      }
      Thread waiter = new Thread(() -> {
        int exitCode;
        try {
          exitCode = process.waitFor();
        } catch (InterruptedException e) {
          exitCode = -1;
        }
        notifyProcessTerminated(exitCode);
      }, "Terminal process: " + presentableName);
      waiter.setDaemon(true);
      waiter.start();
    }

    @Override
    protected void destroyProcessImpl() {
      process.destroy();
      watch();
    }

    @Override
    protected void detachProcessImpl() {
      notifyProcessDetached();
    }

    @Override
    public boolean detachIsDefault() {
      return false;
    }

    @Override
    public @Nullable OutputStream getProcessInput() {
      return process.getOutputStream();
    }

    @Override
    public String toString() {
      return presentableName;
    }
  }
}
