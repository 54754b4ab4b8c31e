// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.impl.IdeFrameImpl;
import com.intellij.openapi.wm.impl.ToolWindowImpl;

import javax.swing.SwingUtilities;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/** The tool windows of one project, by id. The launcher registers them from plugin.xml. */
public class ToolWindowManager {
    private static final Map<Project, ToolWindowManager> MANAGERS = new WeakHashMap<>();

    private final Project project;
    private final Map<String, ToolWindowImpl> toolWindows = new LinkedHashMap<>();

    protected ToolWindowManager(Project project) {
        this.project = project;
    }

    public static ToolWindowManager getInstance(Project project) {
        synchronized (MANAGERS) {
            return MANAGERS.computeIfAbsent(project, ToolWindowManager::new);
        }
    }

    public synchronized ToolWindow getToolWindow(String id) {
        return toolWindows.get(id);
    }

    public synchronized String[] getToolWindowIds() {
        return toolWindows.keySet().toArray(new String[0]);
    }

    /**
     * Registers a tool window and fills it at once: the factory's init, shouldBeAvailable and
     * createToolWindowContent run on the Swing thread; then it is shown unless the factory says not to
     * activate it on start. Returns null when the factory is not applicable to the project.
     */
    public ToolWindow registerToolWindow(String id, ToolWindowFactory factory) {
        if (!factory.isApplicable(project)) {
            return null;
        }
        ToolWindowImpl toolWindow = new ToolWindowImpl(project, id);
        synchronized (this) {
            if (toolWindows.containsKey(id)) {
                throw new IllegalArgumentException("Tool window id is already registered: " + id);
            }
            toolWindows.put(id, toolWindow);
        }
        // The content is created at once, even for a window that starts hidden; the platform
        // creates it when the window is first shown.
        runOnSwingThread(() -> {
            factory.init(toolWindow);
            toolWindow.setAvailable(factory.shouldBeAvailable(project));
            factory.createToolWindowContent(project, toolWindow);
            if (!factory.isDoNotActivateOnStart()) {
                toolWindow.show(null);
            }
            IdeFrameImpl frame = WindowManager.getInstance().getFrameIfCreated(project);
            if (frame != null) {
                frame.addToolWindow(toolWindow);
            }
        });
        return toolWindow;
    }

    public void unregisterToolWindow(String id) {
        ToolWindowImpl removed;
        synchronized (this) {
            removed = toolWindows.remove(id);
        }
        IdeFrameImpl frame = WindowManager.getInstance().getFrameIfCreated(project);
        if (removed != null && frame != null) {
            runOnSwingThread(() -> frame.removeToolWindow(id));
        }
    }

    private static void runOnSwingThread(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }
}
