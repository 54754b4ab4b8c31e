// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.impl.IdeFrameImpl;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One plain frame per project, created (not shown) on first request while the project is not disposed;
 * in headless mode there are no frames.
 */
public class WindowManager {
    private static final WindowManager INSTANCE = new WindowManager();

    private final Map<Project, IdeFrameImpl> frames = new LinkedHashMap<>();

    public static WindowManager getInstance() {
        return INSTANCE;
    }

    /** The project's frame, created (not shown) on first call; null in headless mode. */
    public JFrame getFrame(Project project) {
        return frameFor(project);
    }

    public IdeFrame getIdeFrame(Project project) {
        return frameFor(project);
    }

    /** The project's frame if one was created, else null. */
    public synchronized IdeFrameImpl getFrameIfCreated(Project project) {
        return frames.get(project);
    }

    /** The project whose frame is the window, or null. */
    public synchronized Project getProjectOf(Window window) {
        for (Map.Entry<Project, IdeFrameImpl> entry : frames.entrySet()) {
            if (entry.getValue() == window) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** A visible project frame, else any visible frame, else null. */
    public JFrame findVisibleFrame() {
        List<IdeFrameImpl> own;
        synchronized (this) {
            own = new ArrayList<>(frames.values());
        }
        for (IdeFrameImpl frame : own) {
            if (frame.isVisible()) {
                return frame;
            }
        }
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof JFrame && frame.isVisible()) {
                return (JFrame) frame;
            }
        }
        return null;
    }

    /** The active window when it belongs to the project's frame, else the project's frame, else a visible frame. */
    public Window suggestParentWindow(Project project) {
        IdeFrameImpl frame = project == null ? null : getFrameIfCreated(project);
        if (frame != null) {
            Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
            for (Window w = active; w != null; w = w.getOwner()) {
                if (w == frame) {
                    return active;
                }
            }
            if (frame.isVisible()) {
                return frame;
            }
        }
        return findVisibleFrame();
    }

    /** Forgets and disposes the project's frame. */
    public void releaseFrame(Project project) {
        IdeFrameImpl frame;
        synchronized (this) {
            frame = frames.remove(project);
        }
        if (frame != null) {
            SwingUtilities.invokeLater(frame::dispose);
        }
    }

    private IdeFrameImpl frameFor(Project project) {
        if (project == null || GraphicsEnvironment.isHeadless()) {
            return null;
        }
        IdeFrameImpl existing = getFrameIfCreated(project);
        if (existing != null || project.isDisposed()) {
            return existing;
        }
        IdeFrameImpl[] created = new IdeFrameImpl[1];
        Runnable create = () -> created[0] = new IdeFrameImpl(project);
        if (SwingUtilities.isEventDispatchThread()) {
            create.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(create);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            }
        }
        synchronized (this) {
            IdeFrameImpl raced = frames.putIfAbsent(project, created[0]);
            if (raced != null) {
                SwingUtilities.invokeLater(created[0]::dispose);
                return raced;
            }
        }
        return created[0];
    }
}
