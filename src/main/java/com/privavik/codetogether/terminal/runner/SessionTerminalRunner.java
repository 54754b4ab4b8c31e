/*
 * Creates local terminal sessions whose TTY connector is always wrapped in a
 * HostTtyConnectorWrapper and, when the backend terminal class can be loaded, nested once more
 * inside that backend connector. It also sets up the terminal tool window's tab actions.
 * createTtyConnector builds the connector chain from the process connector outward. initToolWindow
 * changes the window only when the predefined-session action class can be loaded.
 */
package com.privavik.codetogether.terminal.runner;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.terminal.HostTtyConnectorWrapper;
import com.privavik.codetogether.terminal.ISessionTtyConnector;
import com.privavik.codetogether.terminal.TerminalNewPredefinedSessionActionWrapper;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import com.intellij.ui.content.Content;
import com.jediterm.terminal.TtyConnector;
import com.pty4j.PtyProcess;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.terminal.LocalTerminalDirectRunner;
import org.jetbrains.plugins.terminal.action.RenameTerminalSessionAction;

public class SessionTerminalRunner extends LocalTerminalDirectRunner {

    private final boolean cwmAvailable;

    public SessionTerminalRunner(Project project, boolean cwmAvailable) {
        super(project);
        this.cwmAvailable = cwmAvailable;
    }

    @Override
    @NotNull
    public TtyConnector createTtyConnector(@NotNull PtyProcess process) {
        TtyConnector connector = super.createTtyConnector(process);
        TtyConnector sessionConnector = new HostTtyConnectorWrapper(process, connector, getProject());

        // for CWM wrap the session connector in the backend TTY connector, if it can be created
        if (cwmAvailable) {
            try {
                Class<?> cwmConnectorClass = Class.forName("com.jetbrains.rdserver.terminal.BackendTtyConnector");
                Constructor<?> constructor = cwmConnectorClass.getConstructor(Project.class, TtyConnector.class);
                // The host wrapper is passed as the inner connector, giving the chain backend,
                // then host wrapper, then superclass connector. A missing class or constructor, a
                // failed instantiation, or a failed cast on the next line all land in the catch,
                // and the backend connector is then discarded.
                TtyConnector cwmConnector = (TtyConnector) constructor.newInstance(getProject(), sessionConnector);
                // let the session TTY connector know its outermost connector
                ((ISessionTtyConnector) sessionConnector).setOutermostConnector(cwmConnector);

                return cwmConnector;
            } catch (Exception e) {
                // Failures are only logged; control falls through to return the host wrapper, so a
                // terminal still opens.
                CodeTogetherCore.log(e);
            }
        }
        return sessionConnector;
    }

    public void initToolWindow(@NotNull ToolWindowEx toolWindow, Supplier<Content> newTabRunnable) {
        // Throwable rather than Exception is caught, so linkage errors from a missing or
        // incompatible terminal plugin are swallowed too.
        AnAction actionToWrap = null;
        try {
            actionToWrap = (AnAction) this.getClass().getClassLoader()
                    .loadClass("org.jetbrains.plugins.terminal.TerminalNewPredefinedSessionAction").newInstance();
        } catch (Throwable e) {
            // TerminalNewPredefinedSessionAction is not available, tab actions are left unchanged
        }
        // Returning here also skips the rename double-click hook and setToHideOnEmptyContent, so
        // the tool window keeps all its defaults.
        if (actionToWrap == null) {
            return;
        }
        toolWindow.setTabActions(
                new AnAction[] { new DumbAwareAction("New Session", null, AllIcons.General.Add) {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent e) {
                        // The Content returned by the supplier is discarded; only the tab it
                        // creates matters.
                        newTabRunnable.get();
                    }
                }, new TerminalNewPredefinedSessionActionWrapper(actionToWrap) });

        // if available make sure terminal tabs get 'renamable'
        try {
            // Looked up reflectively because the runtime ToolWindowEx class may lack this method;
            // any lookup or invocation failure leaves double-click behaviour unchanged.
            Method method = toolWindow.getClass().getMethod("setTabDoubleClickActions", List.class);
            method.invoke(toolWindow, Collections.singletonList(new RenameTerminalSessionAction()));
        } catch (Exception e) {
            // not available, do nothing
        }

        toolWindow.setToHideOnEmptyContent(true);
    }
}
