// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.wm.impl;

import com.intellij.ide.DataManager;
import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A project's plain main window: the main toolbar (the "MainToolBar" group) on top, the project's editors
 * (its FileEditorManager's EditorsSplitters) on the left, its tool windows as tabs on the right, and the latest
 * notifications at the bottom, each with its actions as buttons.
 */
public class IdeFrameImpl extends JFrame implements IdeFrame {
    /**
     * Builds its whole layout in the constructor, adding the tool windows the project's
     * ToolWindowManager already holds, while later ones arrive through addToolWindow; closing the
     * window stops the toolbar timer and releases the frame from WindowManager. Unlike the
     * platform's frame, tool windows are tabs of one pane rather than stripes around the editor,
     * and notifications are rows in a bottom panel, capped at SHOWN, rather than balloons.
     */
    private static final int SHOWN = 5;
    private final Project project;
    private final JPanel editorArea = new JPanel(new BorderLayout());
    private final JTabbedPane toolWindowTabs = new JTabbedPane();
    private final JPanel notifications = new JPanel();
    private Timer toolbarUpdates;

    public IdeFrameImpl(Project project) {
        super(project.getName());
        this.project = project;
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editorArea, toolWindowTabs);
        split.setResizeWeight(0.6);
        split.setDividerLocation(700);
        getContentPane().add(split, BorderLayout.CENTER);
        editorArea.add(FileEditorManager.getInstance(project).getComponent(), BorderLayout.CENTER);
        AnAction mainToolBar = ActionManager.getInstance().getAction("MainToolBar");
        if (mainToolBar instanceof ActionGroup) {
            ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar("MainToolbar", (ActionGroup) mainToolBar, true);
            toolbar.setTargetComponent(getRootPane());
            getContentPane().add(toolbar.getComponent(), BorderLayout.NORTH);
            toolbarUpdates = new Timer(500, e -> toolbar.updateActionsImmediately()); // as the host updates its toolbars
            toolbarUpdates.start();
        }
        notifications.setLayout(new BoxLayout(notifications, BoxLayout.Y_AXIS));
        getContentPane().add(notifications, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                if (toolbarUpdates != null) {
                    toolbarUpdates.stop();
                }
                com.intellij.openapi.wm.WindowManager.getInstance().releaseFrame(project);
            }
        });
        ToolWindowManager manager = ToolWindowManager.getInstance(project);
        for (String id : manager.getToolWindowIds()) {
            addToolWindow(manager.getToolWindow(id));
        }
        setSize(1200, 800);
    }

    @Override
    public JComponent getComponent() {
        return getRootPane();
    }

    @Override
    public Project getProject() {
        return project;
    }

    /** The panel where editors are shown. */
    public JPanel getEditorArea() {
        return editorArea;
    }

    public void addToolWindow(ToolWindow toolWindow) {
        // Skips an id that already has a tab, so the constructor's pass and ToolWindowManager's
        // later call can both reach one tool window without adding a second tab.
        if (toolWindow == null || toolWindowTabs.indexOfTab(toolWindow.getId()) >= 0) {
            return;
        }
        toolWindowTabs.addTab(toolWindow.getId(), toolWindow.getComponent());
    }

    public void removeToolWindow(String id) {
        int index = toolWindowTabs.indexOfTab(id);
        if (index >= 0) {
            toolWindowTabs.removeTabAt(index);
        }
    }

    public void selectToolWindow(String id) {
        int index = toolWindowTabs.indexOfTab(id);
        if (index >= 0) {
            toolWindowTabs.setSelectedIndex(index);
        }
    }

    /** Shows the notification (the latest {@value #SHOWN} at most) until it expires or its balloon is hidden. */
    public void showNotification(Notification notification) {
        JPanel row = new JPanel(new BorderLayout(5, 0));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        row.add(new JLabel("<html><b>" + notification.getTitle() + "</b> " + notification.getContent() + "</html>"), BorderLayout.CENTER);
        row.add(buttons, BorderLayout.EAST);
        for (AnAction action : notification.getActions()) {
            JButton button = new JButton(action.getTemplatePresentation().getText());
            button.addActionListener(e -> ActionManager.getInstance().performAction(action, AnActionEvent.createFromAnAction(action,
                    null, "Notification", SimpleDataContext.getSimpleContext(Notification.KEY.getName(), notification,
                            DataManager.getInstance().getDataContext(this)))));
            buttons.add(button);
        }
        notifications.add(row);
        if (notifications.getComponentCount() > SHOWN) {
            notifications.remove(0);
        }
        notification.whenBalloonHidden(() -> SwingUtilities.invokeLater(() -> {
            notifications.remove(row);
            notifications.revalidate();
            notifications.repaint();
        }));
        notifications.revalidate();
        notifications.repaint();
    }

    /** The panel of the shown notifications: a row each, its text and its action buttons. */
    public JPanel getNotificationsPanel() {
        return notifications;
    }
}
