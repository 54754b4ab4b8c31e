/*
 * Finds, reads and creates tabs in the platform Terminal tool window through reflection, trying
 * several method signatures and falling back to public APIs. getContent and getActiveTerminal map
 * a widget or the current selection to its tab Content. createTerminal opens a session for a
 * runner from ClientTerminalRunnerFactory. clearTerminalWindowState empties the saved tab
 * arrangement.
 */
package com.privavik.codetogether.util;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.idetoide.terminal.ClientTerminalRunnerFactory;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.terminal.JBTerminalWidget;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.terminal.AbstractTerminalRunner;
import org.jetbrains.plugins.terminal.TerminalTabState;
import org.jetbrains.plugins.terminal.TerminalUtil;
import org.jetbrains.plugins.terminal.TerminalView;
import org.jetbrains.plugins.terminal.arrangement.TerminalArrangementManager;
import org.jetbrains.plugins.terminal.arrangement.TerminalArrangementState;

public class TerminalUtils {

    @Nullable
    public static Content getContent(@NotNull JBTerminalWidget widget, @NotNull Project project) {
        try {
            // First path: get the widget's container from TerminalView, then call the container's
            // getContent. Neither method is made accessible, so a non-public one throws
            // IllegalAccessException and the fallback runs.
            Method getContainerMethod = TerminalView.class.getDeclaredMethod("getContainer", JBTerminalWidget.class);
            Object terminalContainerObject = getContainerMethod.invoke(TerminalView.getInstance(project), widget);
            Method getContentMethod = terminalContainerObject.getClass().getDeclaredMethod("getContent");
            return (Content) getContentMethod.invoke(terminalContainerObject);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Fallback: look up the tab by the widget's parent Swing component in the Terminal
            // window's content manager; null if the window is absent.
            ToolWindow window = getTerminalWindow(project);
            if (window != null) {
                return window.getContentManager().getContent((JComponent) widget.getComponent().getParent());
            }
            return null;
        }
    }

    /**
     * Same lookup, but the fallback uses the given window directly, without a null check.
     */
    @Nullable
    public static Content getContent(@NotNull JBTerminalWidget widget, @NotNull ToolWindow window,
                                     @NotNull Project project) {
        try {
            Method getContainerMethod = TerminalView.class.getDeclaredMethod("getContainer", JBTerminalWidget.class);
            Object terminalContainerObject = getContainerMethod.invoke(TerminalView.getInstance(project), widget);
            Method getContentMethod = terminalContainerObject.getClass().getDeclaredMethod("getContent");
            return (Content) getContentMethod.invoke(terminalContainerObject);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return window.getContentManager().getContent((JComponent) widget.getComponent().getParent());
        }
    }

    @Nullable
    public static ToolWindow getTerminalWindow(@NotNull Project project) {
        // A disposed project yields null before the window registered as "Terminal" is requested.
        if (project.isDisposed()) {
            return null;
        }
        return ToolWindowManager.getInstance(project).getToolWindow("Terminal");
    }

    @Nullable
    public static Content getActiveTerminal(Project project) {
        ToolWindow window = getTerminalWindow(project);
        if (window == null) {
            return null;
        }
        try {
            // Reads the content manager through getContentManagerIfCreated; a null manager is
            // reported as no active terminal.
            Method getContentManagerMethod = ToolWindow.class.getDeclaredMethod("getContentManagerIfCreated");
            ContentManager contentManager = (ContentManager) getContentManagerMethod.invoke(window);
            if (contentManager == null) {
                return null;
            }
            return contentManager.getSelectedContent();
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Without that method, the selected tab is read only while the window is visible; a
            // hidden window gives null.
            return window.isVisible() ? window.getContentManager().getSelectedContent() : null;
        }
    }

    @Nullable
    public static JBTerminalWidget createTerminal(String title, Project project) {
        // The tab state carries only the title; this state and the runner go to whichever creation
        // path succeeds.
        TerminalTabState state = new TerminalTabState();
        state.myTabName = title;

        AbstractTerminalRunner<?> runner = ClientTerminalRunnerFactory.create(project);
        try {
            try {
                // Path 1: TerminalToolWindowManager.createNewSession with two boolean flags, used
                // only if its return type name contains TerminalWidget. Any exception here,
                // including a missing class, silently moves on to path 2.
                Class<?> terminalToolWindowManagerCls = TerminalTabState.class.getClassLoader().loadClass(
                        "org.jetbrains.plugins.terminal.TerminalToolWindowManager");
                Method createNewSessionMethod = terminalToolWindowManagerCls.getDeclaredMethod("createNewSession",
                        AbstractTerminalRunner.class, TerminalTabState.class,
                        boolean.class, boolean.class);
                if (createNewSessionMethod.getReturnType().getName().contains("TerminalWidget")) {
                    createNewSessionMethod.setAccessible(true);
                    Method getInstanceMethod = terminalToolWindowManagerCls.getMethod("getInstance", Project.class);
                    Object terminalToolWindowManagerInstance = getInstanceMethod.invoke(null, project);
                    Object widget = createNewSessionMethod.invoke(terminalToolWindowManagerInstance,
                            runner, state, false, false);
                    // A result that is not already a JBTerminalWidget is converted by the static
                    // JBTerminalWidget.asJediTermWidget.
                    if (!(widget instanceof JBTerminalWidget)) {
                        Class<?> clz = TerminalTabState.class.getClassLoader().loadClass("com.intellij.terminal.ui.TerminalWidget");
                        Method m = JBTerminalWidget.class.getDeclaredMethod("asJediTermWidget", clz);
                        widget = m.invoke(null, widget);
                    }
                    return (JBTerminalWidget) widget;
                }
            } catch (Exception ex) {
            }
            try {
                // Path 2: TerminalView.createNewSession with one flag, used only if it returns
                // exactly JBTerminalWidget.
                Method createNewSessionMethod = TerminalView.class.getDeclaredMethod("createNewSession",
                        AbstractTerminalRunner.class, TerminalTabState.class, boolean.class);
                if (createNewSessionMethod.getReturnType().equals(JBTerminalWidget.class)) {
                    createNewSessionMethod.setAccessible(true);
                    return (JBTerminalWidget) createNewSessionMethod.invoke(TerminalView.getInstance(project), runner, state, false);
                }
                // The two-flag form is tried only if the one-flag method exists with another
                // return type; if the one-flag method is missing, the outer catch goes straight to
                // path 3.
                try {
                    createNewSessionMethod = TerminalView.class
                            .getDeclaredMethod("createNewSession", AbstractTerminalRunner.class, TerminalTabState.class, boolean.class, boolean.class);
                    if (createNewSessionMethod.getReturnType().equals(JBTerminalWidget.class)) {
                        createNewSessionMethod.setAccessible(true);
                        return (JBTerminalWidget) createNewSessionMethod.invoke(TerminalView.getInstance(project), runner, state, false, false);
                    }
                } catch (Exception ex) {
                }
            } catch (Exception ex) {
            }
            // Path 3: build the widget with TerminalUtil.createTerminal, passing no Disposable,
            // then attach it as a tab.
            Method createTerminal = TerminalUtil.class.getMethod("createTerminal", AbstractTerminalRunner.class, TerminalTabState.class, Disposable.class);
            JBTerminalWidget terminalWidget = (JBTerminalWidget) createTerminal.invoke(null, runner, state, null);

            ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow("Terminal");
            if (window != null) {
                window.getContentManager();
            }

            // Tries the one-flag createNewTab first and the two-flag form only on
            // NoSuchMethodException; window may be null here and is passed as is.
            try {
                Method createNewTabMethod = TerminalView.class
                        .getDeclaredMethod("createNewTab", JBTerminalWidget.class, AbstractTerminalRunner.class, ToolWindow.class, TerminalTabState.class,
                                boolean.class);
                createNewTabMethod.setAccessible(true);
                createNewTabMethod.invoke(TerminalView.getInstance(project), terminalWidget, runner, window, state, false);
            } catch (NoSuchMethodException e) {
                Method createNewTabMethod = TerminalView.class
                        .getDeclaredMethod("createNewTab", JBTerminalWidget.class, AbstractTerminalRunner.class, ToolWindow.class, TerminalTabState.class,
                                boolean.class, boolean.class);
                createNewTabMethod.setAccessible(true);
                createNewTabMethod.invoke(TerminalView.getInstance(project), terminalWidget, runner, window, state, false, false);
            }
            return terminalWidget;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            CodeTogetherCore.log(e);
            return null;
        }
    }

    public static void clearTerminalWindowState(Project project) {
        try {
            TerminalArrangementManager arrangementManager = TerminalArrangementManager.getInstance(project);
            TerminalArrangementState state = arrangementManager.getArrangementState();
            // Clears the stored tab list in place; a missing state or list leaves it alone.
            if (state != null && state.myTabStates != null) {
                state.myTabStates.clear();
            }
        } catch (Throwable th) {
            // the class TerminalArrangementManager can be absent
        }
    }
}
