// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.jediterm.pty;

import com.jediterm.terminal.ProcessTtyConnector;
import com.pty4j.PtyProcess;
import com.pty4j.WinSize;
import java.awt.Dimension;
import java.nio.charset.Charset;
import org.jetbrains.annotations.NotNull;

/** {@link ProcessTtyConnector} over a pty4j process; resizing sets the pty's window size. */
public class PtyProcessTtyConnector extends ProcessTtyConnector {
  private final PtyProcess process;

  public PtyProcessTtyConnector(@NotNull PtyProcess process, @NotNull Charset charset) {
    super(process, charset);
    this.process = process;
  }

  @Override
  public void resize(Dimension termWinSize) {
    if (termWinSize != null && termWinSize.width > 0 && termWinSize.height > 0 && process.isAlive()) {
      process.setWinSize(new WinSize(termWinSize.width, termWinSize.height));
    }
  }

  @Override
  public String getName() {
    return "Local";
  }
}
