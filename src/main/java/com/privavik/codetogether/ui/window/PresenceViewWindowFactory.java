/*
 * Builds the project's tool window as one vertical split: a session panel on top and the teams
 * panel below. The top panel depends on whether the session manager holds a session for the
 * project: the client view if one is found, the host view if not. After the content is added,
 * starting the team change service is handed to a deferred task rather than called inline. The
 * window is offered for every project and stays usable while indexing, since the class is
 * DumbAware.
 */
package com.privavik.codetogether.ui.window;

import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.ui.teams.comms.TeamChangeService;
import com.privavik.codetogether.ui.teams.services.TeamContainer;
import com.privavik.codetogether.ui.teams.services.TeamContainerManager;
import com.privavik.codetogether.util.CodeTogetherURLService;
import com.privavik.codetogether.util.DeferredTask;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.ui.OnePixelSplitter;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;

import java.awt.Dimension;
import java.util.Optional;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class PresenceViewWindowFactory implements ToolWindowFactory, DumbAware {
    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        // resolve the management base URL on a background thread.
        Thread t = new Thread(() -> { CodeTogetherURLService.getManagementServiceBaseURL();});
        // The thread is never joined, so panel construction goes on while the lookup runs, and the
        // lookup's return value is dropped.
        t.start();

        // A session found for this project selects the client panel. An empty Optional falls back
        // to the host panel.
        Optional<ClSession> session = ClSessionManager.getInstance().getFor(project);
        JComponent top;
        if (session.isPresent()) {
            PresenceViewClient client = new PresenceViewClient(project, session.get());
            top = client.getContent();
        } else {
            PresenceViewHost host = new PresenceViewHost(project);
            top = host.getContent();
        }

        ContentFactory contentFactory = ContentFactory.SERVICE.getInstance();

        TeamContainer container = TeamContainerManager.getInstance().getFor(project);
        TeamsContent teams = new TeamsContent(container);
        JComponent bottom = teams.getContent();

        // Both halves get the same 250-pixel minimum height, so dragging the splitter cannot
        // shrink either pane below it.
        top.setMinimumSize(new Dimension(100,250));
        bottom.setMinimumSize(new Dimension(100,250));
        // true stacks the first component above the second, and 0.3F gives the top panel 30% of
        // the height at first.
        OnePixelSplitter splitter = new OnePixelSplitter(true, 0.3F);
        splitter.setFirstComponent(top);
        splitter.setSecondComponent(bottom);

        // The content has an empty display name and is created as not lockable.
        Content content = contentFactory.createContent(splitter, "", false);
        toolWindow.getContentManager().addContent(content);

        TeamChangeService teamsChange = TeamChangeService.getInstance();
        // Starting the team change service goes through a DeferredTask scheduled with 500 instead
        // of being called at this point.
        DeferredTask task = new DeferredTask() {
            @Override
            protected void run() {
                teamsChange.start();
            }
        };

        task.schedule(500);
    }


    @Override public void init(@NotNull ToolWindow window) {

    }

    /**
     * The window is always available, and returning false from isDoNotActivateOnStart leaves
     * activation at startup enabled.
     */
    @Override public boolean shouldBeAvailable(@NotNull Project project) {
        return true;
    }

    @Override public boolean isDoNotActivateOnStart() {
        return false;
    }
}
