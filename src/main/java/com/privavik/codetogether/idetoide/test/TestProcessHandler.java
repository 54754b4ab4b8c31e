/*
 * Acts as a process handler with no real process behind it. Destroying reports termination with
 * exit code 0 and detaching reports a detach. It accepts no input. Every output text is logged at
 * debug level and then passed on to listeners such as the test console.
 */
package com.privavik.codetogether.idetoide.test;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;

import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestProcessHandler extends ProcessHandler {

  private static Logger logger = Logger.getInstance("codetogether.test.messages");

  @Override
  protected void destroyProcessImpl() {
    notifyProcessTerminated(0);
  }

  @Override
  protected void detachProcessImpl() {
    notifyProcessDetached();
  }

  @Override
  public boolean detachIsDefault() {
    return true;
  }

  @Nullable
  @Override
  public OutputStream getProcessInput() {
    return null;
  }

  @Override
  public void notifyTextAvailable(@NotNull String text, @NotNull Key outputType) {
    logger.debug(text);
    super.notifyTextAvailable(text, outputType);
  }
}
