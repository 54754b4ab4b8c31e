// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.filters;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Link to a zero-based line and column of a file that subclasses find when the link is followed. */
public abstract class FileHyperlinkInfoBase implements FileHyperlinkInfo {
  private final Project project;
  private final int documentLine;
  private final int documentColumn;

  public FileHyperlinkInfoBase(@NotNull Project project, int documentLine, int documentColumn) {
    this.project = project;
    this.documentLine = documentLine;
    this.documentColumn = documentColumn;
  }

  protected abstract @Nullable VirtualFile getVirtualFile();

  @Override
  public @Nullable OpenFileDescriptor getDescriptor() {
    VirtualFile file = getVirtualFile();
    return file == null ? null : new OpenFileDescriptor(project, file, documentLine, documentColumn);
  }

  /** Opens the file at the line; does nothing when the file is not found. */
  @Override
  public void navigate(@NotNull Project project) {
    OpenFileDescriptor descriptor = getDescriptor();
    if (descriptor != null) {
      FileEditorManager.getInstance(project).openEditor(descriptor, true);
    }
  }
}
