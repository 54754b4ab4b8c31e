// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.jediterm.terminal;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import org.jetbrains.annotations.NotNull;

/** {@link TtyConnector} over a process: reads its output, writes its input, waits for and destroys it. */
public abstract class ProcessTtyConnector implements TtyConnector {
  private final Process process;
  private final Charset charset;
  private final InputStreamReader reader;
  private final OutputStream output;

  public ProcessTtyConnector(@NotNull Process process, @NotNull Charset charset) {
    this.process = process;
    this.charset = charset;
    this.reader = new InputStreamReader(process.getInputStream(), charset);
    this.output = process.getOutputStream();
  }

  public @NotNull Process getProcess() {
    return process;
  }

  public @NotNull Charset getCharset() {
    return charset;
  }

  @Override
  public int read(char[] buf, int offset, int length) throws IOException {
    return reader.read(buf, offset, length);
  }

  @Override
  public void write(byte[] bytes) throws IOException {
    output.write(bytes);
    output.flush();
  }

  @Override
  public void write(String string) throws IOException {
    write(string.getBytes(charset));
  }

  @Override
  public boolean isConnected() {
    return process.isAlive();
  }

  @Override
  public int waitFor() throws InterruptedException {
    return process.waitFor();
  }

  @Override
  public boolean ready() throws IOException {
    return reader.ready();
  }

  @Override
  public void close() {
    process.destroy();
  }
}
