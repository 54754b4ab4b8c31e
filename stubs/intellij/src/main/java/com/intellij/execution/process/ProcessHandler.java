// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Life cycle of a process as seen by listeners: startNotify, text output, then either termination
 * (with exit code) or detachment. Subclasses say how to destroy or detach the real process.
 */
public abstract class ProcessHandler {
  private enum State { INITIAL, RUNNING, TERMINATING, TERMINATED }

  private final List<ProcessListener> listeners = new CopyOnWriteArrayList<>();
  private final CountDownLatch finished = new CountDownLatch(1);
  private volatile State state = State.INITIAL;
  private volatile boolean startNotified;
  private volatile Integer exitCode;

  public void addProcessListener(@NotNull ProcessListener listener) {
    listeners.add(listener);
  }

  public void removeProcessListener(@NotNull ProcessListener listener) {
    listeners.remove(listener);
  }

  /** Tells the listeners the process has started; output and termination events follow. */
  public void startNotify() {
    synchronized (this) {
      if (startNotified) {
        return;
      }
      startNotified = true;
      if (state == State.INITIAL) {
        state = State.RUNNING;
      }
    }
    ProcessEvent event = new ProcessEvent(this);
    for (ProcessListener listener : listeners) {
      listener.startNotified(event);
    }
  }

  public boolean isStartNotified() {
    return startNotified;
  }

  public void notifyTextAvailable(@NotNull String text, @NotNull Key outputType) {
    ProcessEvent event = new ProcessEvent(this, text);
    for (ProcessListener listener : listeners) {
      listener.onTextAvailable(event, outputType);
    }
  }

  /** Asks the process to end: listeners hear processWillTerminate, then destroyProcessImpl runs. */
  public void destroyProcess() {
    // This runs at once, even before startNotify; the platform holds destruction back until start
    // has been notified.
    if (beginTermination(true)) {
      destroyProcessImpl();
    }
  }

  /** Lets the process go on without this handler: listeners hear processWillTerminate, then detachProcessImpl runs. */
  public void detachProcess() {
    if (beginTermination(false)) {
      detachProcessImpl();
    }
  }

  private boolean beginTermination(boolean willBeDestroyed) {
    synchronized (this) {
      if (state == State.TERMINATING || state == State.TERMINATED) {
        return false;
      }
      state = State.TERMINATING;
    }
    ProcessEvent event = new ProcessEvent(this);
    for (ProcessListener listener : listeners) {
      listener.processWillTerminate(event, willBeDestroyed);
    }
    return true;
  }

  protected abstract void destroyProcessImpl();

  protected abstract void detachProcessImpl();

  public abstract boolean detachIsDefault();

  public abstract @Nullable OutputStream getProcessInput();

  protected void notifyProcessTerminated(int exitCode) {
    notifyEnded(exitCode);
  }

  protected void notifyProcessDetached() {
    notifyEnded(null);
  }

  private void notifyEnded(Integer code) {
    synchronized (this) {
      if (state == State.TERMINATED) {
        return;
      }
      state = State.TERMINATED;
      exitCode = code;
    }
    try {
      ProcessEvent event = new ProcessEvent(this, code == null ? 0 : code);
      for (ProcessListener listener : listeners) {
        listener.processTerminated(event);
      }
    } finally {
      finished.countDown();
    }
  }

  public boolean isProcessTerminating() {
    return state == State.TERMINATING;
  }

  public boolean isProcessTerminated() {
    return state == State.TERMINATED;
  }

  /** Exit code once terminated; null while running or when the process was detached. */
  public @Nullable Integer getExitCode() {
    return exitCode;
  }

  public void waitFor() {
    try {
      finished.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public boolean waitFor(long timeoutInMilliseconds) {
    try {
      return finished.await(timeoutInMilliseconds, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }
}
