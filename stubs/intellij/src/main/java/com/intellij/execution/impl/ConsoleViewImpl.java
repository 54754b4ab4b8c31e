// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.impl;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;

/**
 * Plain text console: printed text is appended, in batches a moment later, to a document shown by a
 * read-only editor; the content type of each piece is not kept. Message filters are kept but no links are drawn, and the
 * console has no actions of its own.
 */
public class ConsoleViewImpl implements ConsoleView {
  private final Project project;
  private final boolean viewer;
  private final Document document;
  private final List<Filter> filters = new CopyOnWriteArrayList<>();
  private static final java.util.Timer FLUSHER = new java.util.Timer("console output", true);
  private final StringBuilder pending = new StringBuilder();
  private Editor editor;

  public ConsoleViewImpl(@NotNull Project project, boolean viewer) {
    this.project = project;
    this.viewer = viewer;
    this.document = EditorFactory.getInstance().createDocument("");
  }

  public boolean isViewer() {
    return viewer;
  }

  /** The read-only editor over the console's text. */
  public synchronized @NotNull Editor getEditor() {
    if (editor == null) {
      editor = EditorFactory.getInstance().createViewer(document, project);
    }
    return editor;
  }

  /** Line separators "\r\n" and "\r" are kept as "\n". */
  @Override
  public void print(@NotNull String text, @NotNull ConsoleViewContentType contentType) {
    String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
    synchronized (pending) {
      if (pending.length() == 0) {
        FLUSHER.schedule(new java.util.TimerTask() {
          @Override
          public void run() {
            flush();
          }
        }, 100);
      }
      pending.append(normalized);
    }
  }

  private void flush() {
    synchronized (document) {
      String text;
      synchronized (pending) {
        text = pending.toString();
        pending.setLength(0);
      }
      document.insertString(document.getTextLength(), text);
    }
  }

  @Override
  public void clear() {
    synchronized (pending) {
      pending.setLength(0);
    }
    synchronized (document) {
      document.setText("");
    }
  }

  @Override
  public void attachToProcess(@NotNull ProcessHandler processHandler) {
    processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        ConsoleViewContentType type = outputType == ProcessOutputTypes.STDERR ? ConsoleViewContentType.ERROR_OUTPUT
            : outputType == ProcessOutputTypes.SYSTEM ? ConsoleViewContentType.SYSTEM_OUTPUT
            : ConsoleViewContentType.NORMAL_OUTPUT;
        print(event.getText(), type);
      }
    });
  }

  @Override
  public void addMessageFilter(@NotNull Filter filter) {
    filters.add(filter);
  }

  @Override
  public @NotNull AnAction[] createConsoleActions() {
    return new AnAction[0];
  }

  @Override
  public @NotNull JComponent getComponent() {
    return getEditor().getComponent();
  }

  @Override
  public synchronized void dispose() {
    if (editor != null) {
      EditorFactory.getInstance().releaseEditor(editor);
      editor = null;
    }
  }
}
