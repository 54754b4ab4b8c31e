// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A place in the project that a run or a test refers to, given by a PSI element. */
public abstract class Location<E extends PsiElement> {
  public static final DataKey<Location<?>> DATA_KEY = DataKey.create("Location");

  public abstract @NotNull E getPsiElement();

  public abstract @NotNull Project getProject();

  public @Nullable VirtualFile getVirtualFile() {
    PsiFile file = getPsiElement().getContainingFile();
    return file == null ? null : file.getVirtualFile();
  }
}
