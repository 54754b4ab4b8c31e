// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package org.jetbrains.plugins.terminal;

import com.intellij.terminal.JBTerminalWidget;
import com.intellij.ui.content.Content;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Plain holder: a terminal widget and the tool window tab showing it (null when there is no Terminal tool window). */
public class TerminalContainer {
  private final JBTerminalWidget widget;
  private final Content content;

  public TerminalContainer(@NotNull JBTerminalWidget widget, @Nullable Content content) {
    this.widget = widget;
    this.content = content;
  }

  public @NotNull JBTerminalWidget getWidget() {
    return widget;
  }

  public @Nullable Content getContent() {
    return content;
  }
}
