// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package org.jetbrains.plugins.terminal;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.terminal.JBTerminalWidget;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.ContentManagerListener;
import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import javax.swing.JPanel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A project's terminal sessions: a new session is a widget started by a runner, shown as a tab of
 * the "Terminal" tool window when there is one; removing the tab closes the session. (The plug-in
 * reaches this class by reflection.)
 */
public class TerminalToolWindowManager implements Disposable {
  public static final String TOOL_WINDOW_ID = "Terminal";
  private static final Map<Project, TerminalToolWindowManager> INSTANCES = new WeakHashMap<>();

  private final Project project;
  private final Map<JBTerminalWidget, TerminalContainer> containers = new LinkedHashMap<>();

  private TerminalToolWindowManager(Project project) {
    this.project = project;
  }

  public static @NotNull TerminalToolWindowManager getInstance(@NotNull Project project) {
    synchronized (INSTANCES) {
      return INSTANCES.computeIfAbsent(project, TerminalToolWindowManager::new);
    }
  }

  /** Opens a session with the runner; the tab is named from the state, else after the runner's target. */
  public @NotNull JBTerminalWidget createNewSession(@NotNull AbstractTerminalRunner<?> terminalRunner, @Nullable TerminalTabState tabState,
      boolean requestFocus, boolean deferSessionStartUntilUiShown) {
    JBTerminalWidget widget = terminalRunner.createTerminalWidget(this, null, deferSessionStartUntilUiShown);
    String name = tabState != null && tabState.myTabName != null ? tabState.myTabName : terminalRunner.runningTargetName();
    Content content = null;
    ToolWindow window = project.isDisposed() ? null : ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID);
    if (window != null) {
      JPanel panel = new JPanel(new BorderLayout());
      panel.add(widget.getComponent(), BorderLayout.CENTER);
      content = ContentFactory.SERVICE.getInstance().createContent(panel, name, false);
      ContentManager manager = window.getContentManager();
      manager.addContent(content);
      manager.setSelectedContent(content, requestFocus, false);
      Content tab = content;
      ContentManagerListener closeOnRemoval = new ContentManagerListener() {
        @Override
        public void contentRemoved(Content removed) {
          if (removed == tab) {
            widget.close();
          }
        }
      };
      manager.addContentManagerListener(closeOnRemoval);
      Disposer.register(widget, () -> manager.removeContentManagerListener(closeOnRemoval));
    }
    synchronized (containers) {
      containers.put(widget, new TerminalContainer(widget, content));
    }
    Disposer.register(widget, () -> {
      synchronized (containers) {
        containers.remove(widget);
      }
    });
    return widget;
  }

  public @Nullable TerminalContainer getContainer(@NotNull JBTerminalWidget widget) {
    synchronized (containers) {
      return containers.get(widget);
    }
  }

  @Override
  public void dispose() {
  }
}
