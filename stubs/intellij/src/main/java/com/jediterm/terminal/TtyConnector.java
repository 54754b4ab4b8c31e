// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.jediterm.terminal;

import java.awt.Dimension;
import java.io.IOException;

/** The terminal side of a connection to a process or a remote: text in, text out, size. */
public interface TtyConnector {
  /** Reads process output into buf; returns the number of chars read, or -1 at the end. */
  int read(char[] buf, int offset, int length) throws IOException;

  void write(byte[] bytes) throws IOException;

  void write(String string) throws IOException;

  boolean isConnected();

  /** Tells the process the terminal now has this many columns (width) and rows (height). */
  default void resize(Dimension termWinSize) {
  }

  int waitFor() throws InterruptedException;

  /** Whether read can return without blocking. */
  boolean ready() throws IOException;

  String getName();

  void close();
}
