// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.terminal;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.jediterm.terminal.TtyConnector;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.regex.Pattern;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Plain terminal view: once started on a connector, a reader thread appends the connector's output
 * (escape sequences removed, no screen emulation) to a read-only text area, and typed keys are
 * written to the connector. Disposing (or close) closes the connector.
 */
public class JBTerminalWidget implements Disposable {
  private static final Pattern CONTROL_SEQUENCES = Pattern.compile(
      "\u001B\\[[0-?]*[ -/]*[@-~]|\u001B\\][^\u0007\u001B]*(\u0007|\u001B\\\\)?|\u001B[()][0-9A-Za-z]|\u001B[=>78]|\r|\u0007");

  private final Project project;
  private final JTextArea textArea = new JTextArea(24, 80);
  private final JScrollPane component = new JScrollPane(textArea);
  private volatile TtyConnector connector;
  private volatile boolean disposed;

  public JBTerminalWidget(@NotNull Project project, @NotNull Disposable parent) {
    this.project = project;
    textArea.setEditable(false);
    textArea.setLineWrap(true);
    textArea.addKeyListener(new KeyAdapter() {
      @Override
      public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        if (c != KeyEvent.CHAR_UNDEFINED) {
          type(c == '\n' ? "\r" : String.valueOf(c));
        }
      }
    });
    Disposer.register(parent, this);
  }

  public @NotNull Project getProject() {
    return project;
  }

  /** Connects the widget to a connector and starts reading its output. */
  public void start(@NotNull TtyConnector ttyConnector) {
    connector = ttyConnector;
    Thread reader = new Thread(() -> {
      char[] buf = new char[4096];
      try {
        int n;
        while (!disposed && (n = ttyConnector.read(buf, 0, buf.length)) >= 0) {
          if (n > 0) {
            String text = CONTROL_SEQUENCES.matcher(new String(buf, 0, n)).replaceAll("");
            SwingUtilities.invokeLater(() -> textArea.append(text));
          }
        }
      } catch (IOException e) {
        // the connection is closed
      }
    }, "Terminal output: " + ttyConnector.getName());
    reader.setDaemon(true);
    reader.start();
  }

  public @Nullable TtyConnector getTtyConnector() {
    return connector;
  }

  public @NotNull JComponent getComponent() {
    return component;
  }

  /** Text the terminal has shown so far. */
  public @NotNull String getText() {
    return textArea.getText();
  }

  private void type(String text) {
    TtyConnector current = connector;
    if (current != null) {
      try {
        current.write(text);
      } catch (IOException e) {
        // the connection is closed
      }
    }
  }

  /** Ends the session: disposes the widget and what is registered on it. */
  public void close() {
    Disposer.dispose(this);
  }

  @Override
  public void dispose() {
    if (disposed) {
      return;
    }
    disposed = true;
    TtyConnector current = connector;
    if (current != null) {
      current.close();
    }
  }
}
