// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package org.jetbrains.plugins.terminal;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import com.jediterm.pty.PtyProcessTtyConnector;
import com.jediterm.terminal.TtyConnector;
import com.pty4j.PtyProcess;
import com.pty4j.PtyProcessBuilder;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the user's shell (SHELL, or /bin/sh; ComSpec or cmd.exe on Windows) in a pty through pty4j,
 * in the given directory or else the project's base directory or else the home directory.
 */
public class LocalTerminalDirectRunner extends AbstractTerminalRunner<PtyProcess> {
  private static final Logger LOG = Logger.getLogger(LocalTerminalDirectRunner.class.getName());

  public LocalTerminalDirectRunner(@NotNull Project project) {
    super(project);
  }

  @Override
  public PtyProcess createProcess(@Nullable String directory) throws ExecutionException {
    String[] command = getInitialCommand();
    Map<String, String> env = new HashMap<>(System.getenv());
    env.put("TERM", "xterm-256color");
    String workingDirectory = directory;
    if (workingDirectory == null || !new File(workingDirectory).isDirectory()) {
      workingDirectory = myProject.getBasePath();
    }
    if (workingDirectory == null || !new File(workingDirectory).isDirectory()) {
      workingDirectory = System.getProperty("user.home");
    }
    try {
      // The pty always starts at 120 columns by 30 rows, whatever the widget's size, whereas the
      // platform runner sizes it from the terminal.
      return new PtyProcessBuilder(command).setEnvironment(env).setDirectory(workingDirectory)
          .setInitialColumns(120).setInitialRows(30).start();
    } catch (IOException e) {
      throw new ExecutionException("Cannot start " + command[0] + " in " + workingDirectory, e);
    }
  }

  private static boolean isWindows() {
    return System.getProperty("os.name", "").startsWith("Windows");
  }

  /**
   * The shell comes only from SHELL or ComSpec; unlike the platform runner, no shell path is read
   * from the Terminal settings.
   */
  private static String[] getInitialCommand() {
    if (isWindows()) {
      String comSpec = System.getenv("ComSpec");
      return new String[] { comSpec != null ? comSpec : "cmd.exe" };
    }
    String shell = System.getenv("SHELL");
    return new String[] { shell != null && new File(shell).canExecute() ? shell : "/bin/sh" };
  }

  @Override
  protected ProcessHandler createProcessHandler(PtyProcess process) {
    return new PtyProcessHandler(process, runningTargetName());
  }

  @Override
  protected String getTerminalConnectionName(PtyProcess process) {
    return runningTargetName();
  }

  @Override
  protected TtyConnector createTtyConnector(PtyProcess process) {
    return new PtyProcessTtyConnector(process, StandardCharsets.UTF_8);
  }

  @Override
  public String runningTargetName() {
    return "Local";
  }
}
