/*
 * Fallback console handler that accepts any console. create builds a read-only console on the UI
 * thread, with its own toolbar and close action, shows it as a run-content tab and records a
 * handle under the console id. Terminating marks the handle and appends an end notice unless the
 * output already ends with a "Process finished" line; the tab stays open. Creating a console with
 * the same title as a terminated one first removes the old tab, so repeated runs replace their
 * stale tab. close removes the handle and its tab, while dispose only forgets handles.
 */
package com.privavik.codetogether.idetoide.console;

import com.privavik.codetogether.comms.MessageEvent;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.execution.Executor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.filters.TextConsoleBuilderFactory;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.execution.ui.actions.CloseAction;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class GenericConsoleHandler implements IConsoleHandler {

    /**
     * Keeps what is needed to match a console by title later and to remove its tab, which needs
     * both the executor and the descriptor.
     */
    private static class ConsoleHandle {
        String title;
        Executor executor;
        String consoleId;
        ClConsoleWrapper console;
        RunContentDescriptor descriptor;
        boolean terminated = false;
    }

    /**
     * Keyed by console id; canHandle is true exactly while an id is in here.
     */
    private final Map<String, ConsoleHandle> handlesMap = new HashMap<>();
    private final Project project;

    public GenericConsoleHandler(Project project) {
        this.project = project;
    }

    @Override
    public boolean canHandle(String consoleId) {
        return handlesMap.containsKey(consoleId);
    }

    @Override
    public boolean canCreate(String consoleId, String title) {
        // Accepts everything, which is why the manager consults this handler last.
        return true;
    }

    @Override
    public CompletableFuture<ClConsoleWrapper> create(String id, String title, boolean activate) {
        CompletableFuture<ClConsoleWrapper> consoleFuture = new CompletableFuture<>();
        UIUtils.runInUIAsync(() -> {
            synchronized (handlesMap) {
                for (Map.Entry<String, ConsoleHandle> next : handlesMap.entrySet()) {
                    ConsoleHandle handle = next.getValue();
                    // At most one terminated tab with the same title is removed per create; the
                    // break also stops iteration right after the map is modified, which would
                    // otherwise throw ConcurrentModificationException.
                    if(handle.terminated && title.equals(handle.title)) {
                        RunContentManager.getInstance(project).removeRunContent(
                            handle.executor, handle.descriptor
                        );
                        handlesMap.remove(next.getKey());
                        break;
                    }
                }
            }
            // The view is built outside the lock, and the future completes on the UI thread.
            consoleFuture.complete(createConsoleView(id, title, activate));
        });
        return consoleFuture;
    }

    @Override
    public void terminate(String consoleId) {
        synchronized (handlesMap) {
            // Keeping the handle here means canHandle stays true afterwards, so a later close for
            // this id removes its tab.
            ConsoleHandle handle = handlesMap.get(consoleId);
            if(handle == null) return;
            handle.terminated = true;
            if(handle.console != null) {
                String text = handle.console.getLastTextLine();
                // A last line starting with "Process finished" already marks the end, so the
                // notice is added only when that line is missing, empty or different.
                if(text == null || text.isEmpty() || !text.startsWith("Process finished")) {
                    handle.console.print("\n\nOutput ended\n", MessageEvent.Category.STDOUT);
                }
            }
        }
    }

    @Override
    public void close(String consoleId) {
        // The handle leaves the map at once, and the tab is removed later on the UI thread using
        // the captured handle.
        ConsoleHandle handle = handlesMap.remove(consoleId);
        if(handle != null) {
            UIUtils.runInUIAsync(() -> RunContentManager.getInstance(project).removeRunContent(
                        handle.executor, handle.descriptor
                    ));
        }
    }

    @Override
    public void dispose() {
        // Open tabs are left in place; only the tracking is dropped.
        handlesMap.clear();
    }

    @NotNull
    private ClConsoleWrapper createConsoleView(String id, String title, boolean activate) {
        ConsoleHandle handle = new ConsoleHandle();
        handle.consoleId = id;
        handle.title = title;

        TextConsoleBuilder builder = TextConsoleBuilderFactory.getInstance().createBuilder(project);
        // Viewer mode gives a console with no input.
        builder.setViewer(true);
        ConsoleView view = builder.getConsole();
        handle.console = new ClConsoleWrapper(view);

        DefaultActionGroup toolbarActions = new DefaultActionGroup();
        JComponent panel = new JPanel(new BorderLayout());
        panel.add(view.getComponent(), BorderLayout.CENTER);
        ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar(
            UUID.randomUUID().toString(), toolbarActions, false
        );
        toolbar.setTargetComponent(view.getComponent());
        panel.add(toolbar.getComponent(), BorderLayout.WEST);
        // Prohibiting content reuse keeps the IDE from recycling this tab for another run.
        handle.descriptor = new RunContentDescriptor(view, null, panel, title) {
            public boolean isContentReuseProhibited() {
                return true;
            }
        };
        handle.executor = DefaultRunExecutor.getRunExecutorInstance();
        // The action group is filled after the toolbar is created; the toolbar shows whatever the
        // shared group contains. CloseAction needs the finished descriptor, so it comes last.
        toolbarActions.addAll(view.createConsoleActions());
        toolbarActions.add(new CloseAction(handle.executor, handle.descriptor, project));
        RunContentManager.getInstance(project).showRunContent(handle.executor, handle.descriptor);

        handlesMap.put(id, handle);
        return handle.console;
    }
}
