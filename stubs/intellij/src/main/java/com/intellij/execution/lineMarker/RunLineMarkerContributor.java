// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.lineMarker;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.psi.PsiElement;
import java.util.function.Function;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Gives the run gutter mark (icon, actions, tooltip) of an element, or null for none. */
public abstract class RunLineMarkerContributor {
  public abstract @Nullable Info getInfo(@NotNull PsiElement element);

  /** Plain holder of one gutter mark. */
  public static class Info {
    public final Icon icon;
    public final AnAction[] actions;
    public final Function<? super PsiElement, String> tooltipProvider;

    public Info(Icon icon, @NotNull AnAction[] actions, @Nullable Function<? super PsiElement, String> tooltipProvider) {
      this.icon = icon;
      this.actions = actions;
      this.tooltipProvider = tooltipProvider;
    }
  }
}
