/*
 * A ProcessHandler with no underlying process. Destroying it just reports termination with exit
 * code 0, detaching reports detachment, and there is no input stream. Text passed to it is logged
 * at debug level before reaching listeners.
 */
package com.privavik.codetogether.idetoide.launch;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;

import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClRunProcessHandler extends ProcessHandler
{
  private static Logger logger = Logger.getInstance( "codetogether.run.messages" );

  @Override
  protected void destroyProcessImpl() {
    // Exit code 0 is reported whatever the cause of the stop.
    notifyProcessTerminated( 0 );
  }

  @Override
  protected void detachProcessImpl() {
    notifyProcessDetached();
  }

  @Override
  public void notifyTextAvailable( @NotNull String text, @NotNull Key outputType ) {
    logger.debug( text );
    super.notifyTextAvailable( text, outputType );
  }

  @Override
  public boolean detachIsDefault() {
    return true;
  }

  @Override
  public @Nullable OutputStream getProcessInput() {
    return null;
  }
}
