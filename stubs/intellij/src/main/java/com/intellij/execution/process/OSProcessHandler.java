// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.util.Key;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import org.jetbrains.annotations.NotNull;

/**
 * Handler of a real OS process: once start is notified, its standard output and error are read on their own threads
 * and passed on as text; termination (with the exit code) is told when the process has ended and both are read.
 * Destroying kills the process and its descendants.
 */
public class OSProcessHandler extends ProcessHandler {
  private final Process process;
  private final String commandLine;

  public OSProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    this.process = commandLine.createProcess();
    this.commandLine = commandLine.getCommandLineString();
  }

  public @NotNull Process getProcess() {
    return process;
  }

  @Override
  public void startNotify() {
    super.startNotify();
    Thread out = read(process.getInputStream(), ProcessOutputTypes.STDOUT);
    Thread err = read(process.getErrorStream(), ProcessOutputTypes.STDERR);
    Thread waiter = new Thread(() -> {
      try {
        int code = process.waitFor();
        out.join();
        err.join();
        notifyProcessTerminated(code);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }, "process waiter: " + commandLine);
    waiter.setDaemon(true);
    waiter.start();
  }

  private Thread read(InputStream stream, Key type) {
    Thread thread = new Thread(() -> {
      char[] buffer = new char[8192];
      // Output is always decoded as UTF-8 here; the platform uses the command line's charset.
      try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
        for (int n; (n = reader.read(buffer)) > 0;) {
          notifyTextAvailable(new String(buffer, 0, n), type);
        }
      } catch (java.io.IOException e) {
        // the process was killed: nothing more to read
      }
    }, "process reader: " + commandLine);
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  @Override
  protected void destroyProcessImpl() {
    process.descendants().forEach(ProcessHandle::destroy);
    process.destroy();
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
  public OutputStream getProcessInput() {
    return process.getOutputStream();
  }

  /** The command line, as run configurations' consumers read it. */
  @Override
  public String toString() {
    return commandLine;
  }
}
