// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A project's plain main window: an editor area on the left (filled by whoever shows editors) and the
 * project's tool windows as tabs on the right.
 */
public class IdeFrameImpl extends JFrame implements IdeFrame {
    private final Project project;
    private final JPanel editorArea = new JPanel(new BorderLayout());
    private final JTabbedPane toolWindowTabs = new JTabbedPane();

    public IdeFrameImpl(Project project) {
        super(project.getName());
        this.project = project;
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editorArea, toolWindowTabs);
        split.setResizeWeight(0.6);
        getContentPane().add(split, BorderLayout.CENTER);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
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
}
