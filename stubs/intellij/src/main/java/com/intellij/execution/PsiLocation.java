// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/** {@link Location} of one PSI element. */
public class PsiLocation<E extends PsiElement> extends Location<E> {
  private final E element;
  private final Project project;

  public PsiLocation(@NotNull E element) {
    this(element.getProject(), element);
  }

  public PsiLocation(@NotNull Project project, @NotNull E element) {
    this.project = project;
    this.element = element;
  }

  @Override
  public @NotNull E getPsiElement() {
    return element;
  }

  @Override
  public @NotNull Project getProject() {
    return project;
  }
}
