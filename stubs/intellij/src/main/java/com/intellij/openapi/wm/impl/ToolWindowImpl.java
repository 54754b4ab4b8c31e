// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.ContentManagerListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

/** A tool window: a panel with an optional row of header actions above its content manager's component. */
public class ToolWindowImpl implements ToolWindowEx {
    /**
     * Visibility and availability are only flags here: hide, including the hide on empty content,
     * leaves the tab and its component in the frame, and setAvailable changes nothing shown,
     * whereas the platform hides a hidden window from view and removes an unavailable one's stripe
     * button.
     */
    private final Project project;
    private final String id;
    private final ContentManager contentManager = new ContentManager();
    private final JPanel component = new JPanel(new BorderLayout());
    private volatile boolean visible;
    private volatile boolean available = true;
    private volatile boolean hideOnEmptyContent;
    private volatile List<AnAction> tabDoubleClickActions = new ArrayList<>();
    private JComponent header;

    public ToolWindowImpl(Project project, String id) {
        this.project = project;
        this.id = id;
        component.add(contentManager.getComponent(), BorderLayout.CENTER);
        contentManager.addContentManagerListener(new ContentManagerListener() {
            @Override
            public void contentRemoved(Content content) {
                if (hideOnEmptyContent && contentManager.getContentCount() == 0) {
                    hide(null);
                }
            }
        });
    }

    public Project getProject() {
        return project;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public ContentManager getContentManager() {
        return contentManager;
    }

    @Override
    public ContentManager getContentManagerIfCreated() {
        return contentManager;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void show(Runnable runnable) {
        visible = true;
        IdeFrameImpl frame = WindowManager.getInstance().getFrameIfCreated(project);
        if (frame != null) {
            onSwingThread(() -> frame.selectToolWindow(id));
        }
        if (runnable != null) {
            onSwingThread(runnable);
        }
    }

    @Override
    public void hide(Runnable runnable) {
        visible = false;
        if (runnable != null) {
            onSwingThread(runnable);
        }
    }

    @Override
    public void activate(Runnable runnable) {
        // Same as show here; the platform's activate also moves keyboard focus into the tool
        // window.
        show(runnable);
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public void setAvailable(boolean available) {
        this.available = available;
    }

    @Override
    public void setTabActions(AnAction... actions) {
        onSwingThread(() -> {
            if (header != null) {
                component.remove(header);
            }
            header = ActionManager.getInstance()
                    .createActionToolbar("ToolwindowTitle", new DefaultActionGroup(actions), true).getComponent();
            component.add(header, BorderLayout.NORTH);
            component.revalidate();
        });
    }

    /** Actions for a double click on a content tab; kept for whoever shows the tabs. */
    public void setTabDoubleClickActions(List<AnAction> actions) {
        this.tabDoubleClickActions = new ArrayList<>(actions);
    }

    public List<AnAction> getTabDoubleClickActions() {
        return new ArrayList<>(tabDoubleClickActions);
    }

    @Override
    public void setToHideOnEmptyContent(boolean hideOnEmpty) {
        this.hideOnEmptyContent = hideOnEmpty;
    }

    private static void onSwingThread(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }
}
