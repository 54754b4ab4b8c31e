/*
 * Draws status messages in the teams area as styled text whenever the tree is not shown. Each
 * render method takes a fresh StyledTextBuilder from the owning TeamsContent, appends plain, bold
 * and link runs, and applies them. It then asks TeamsContent to show the text pane in place of the
 * tree. Link actions reset backoff and move the team manager offline or online, open web pages,
 * refresh the user, or start login. TeamsContent.renderContent chooses which method runs from the
 * manager's enablement, login state and connection status.
 */
package com.privavik.codetogether.ui.window;

import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.teams.services.BackoffManager;
import com.privavik.codetogether.ui.teams.services.TeamContainer;
import com.privavik.codetogether.ui.util.StyledTextBuilder;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;

public class TeamMessagesRenderer {
    /**
     * Address of the team-start page. Only the logged-in "None" branch uses this constant; the
     * other "Start a Team" links repeat the same string inline.
     */
    public static final String START_TEAM_URL = "https://www.collabsuite.example/oZOd/team/start";

    private final TeamContainer teamContainer;
    /**
     * The owning panel, which supplies a builder bound to its text pane and switches the visible
     * pane; the renderer keeps no display state of its own.
     */
    private TeamsContent delegate;


    TeamMessagesRenderer(TeamsContent delegate, TeamContainer teamContainer) {
        this.delegate = delegate;
        this.teamContainer = teamContainer;
    }

    public void renderConnectingTeam() {
        StyledTextBuilder styledTextBuilder = delegate.newStyledTextBuilder();
        styledTextBuilder.addBold("Welcome to CodeTogether!");
        styledTextBuilder.addParagraphBreak();
        styledTextBuilder.addText("Establishing connection to the CodeTogether server and registering this IDE.");
        styledTextBuilder.addParagraphBreak();
        styledTextBuilder.addText("Connecting...");
        // Each render method applies the built text first and only then switches the visible pane
        // to the text.
        styledTextBuilder.applyNow();
        delegate.showStyledText();
    }

    public void renderNetworkIssueTeam() {
        StyledTextBuilder styledTextBuilder = delegate.newStyledTextBuilder();
        styledTextBuilder.addText(
                "Network issue detected trying to connect to the CodeTogether server. Check network connectivity.");
        styledTextBuilder.addParagraphBreak();
        styledTextBuilder.addText("Reconnecting...");
        styledTextBuilder.addParagraphBreak();
        // Disconnect resets the backoff and takes the manager offline when one exists. It then
        // redraws the offline message at once instead of waiting for a status event.
        styledTextBuilder.addLink("Disconnect", () -> {
            BackoffManager.resetBackoff();
            if (teamContainer.getManager() != null) {
                teamContainer.getManager().goOffline();
            }
            renderOffline();
        });
        styledTextBuilder.applyNow();
        delegate.showStyledText();
    }

    public void renderOffline() {
        StyledTextBuilder styledTextBuilder = delegate.newStyledTextBuilder();
        styledTextBuilder.addBold("CodeTogether Teams Offline");
        styledTextBuilder.addParagraphBreak();
        styledTextBuilder
                .addText("You have disconnected from the CodeTogether Teams server. You will not have access to " +
                        "active sessions or be available for invitations to CodeTogether.");
        styledTextBuilder.addParagraphBreak();
        // Reconnect Now resets the backoff and asks the manager to go online. It redraws nothing
        // itself; the connection listener registered in TeamsContent re-renders when the status
        // changes.
        styledTextBuilder.addLink("Reconnect Now", () -> {
            BackoffManager.resetBackoff();
            teamContainer.getManager().goOnline();
        });
        styledTextBuilder.applyNow();
        delegate.showStyledText();
    }

    /**
     * The message depends first on login state, then on Pro status (Active, Expired or None).
     * Logged-out users get Log in, Get Pro and Start a Team links instead.
     */
    public void renderNotOnTeam() {
        StyledTextBuilder styledTextBuilder = delegate.newStyledTextBuilder();
        if (AuthenticationService.getInstance().isAuthenticated()) {
            switch (AuthenticationService.getInstance().getProDetected()) {

                case Active:
                    styledTextBuilder.addText("You are a CodeTogether Pro with no session time limit when hosting.");
                    styledTextBuilder.addParagraphBreak();
                    styledTextBuilder.addText("You can ");
                    styledTextBuilder.addLink("Start a Team", () -> {
                        BrowserUtil.browse("https://www.collabsuite.example/oZOd/team/start");
                    });
                    styledTextBuilder.addText(
                            " now for more functionality including write-access to terminals, server sharing, and " +
                                    "streamlined session access to peers.");
                    break;
                case Expired:
                    styledTextBuilder.addText("Your CodeTogether Pro access has expired");
                    String renew = AuthenticationService.getInstance().getProRenewal();
                    // The renewal link appears only when an address is returned. With null the
                    // text reads "...access has expired. Recheck Access if you have already
                    // purchased." Otherwise "; renew now to remove session limits" is inserted
                    // before the period.
                    if (renew != null) {
                        styledTextBuilder.addText("; ");
                        styledTextBuilder.addLink("renew now", () -> {
                            BrowserUtil.browse(renew);
                        });
                        styledTextBuilder.addText(" to remove session limits");
                    }
                    styledTextBuilder.addText(". ");
                    // Recheck Access only asks the authentication service to refresh the user.
                    // This method does not redraw after it.
                    styledTextBuilder.addLink("Recheck Access", () -> {
                        AuthenticationService.getInstance().refreshSaaSUser();
                    });
                    styledTextBuilder.addText(" if you have already purchased.");
                    styledTextBuilder.addParagraphBreak();
                    styledTextBuilder.addText("Alternatively ");
                    styledTextBuilder.addLink("Start a Team", () -> {
                        BrowserUtil.browse("https://www.collabsuite.example/oZOd/team/start");
                    });
                    styledTextBuilder.addText(
                            " now for more functionality like write-access to terminals, server sharing, and " +
                                    "streamlined session access to peers.");
                    break;
                case None:
                    styledTextBuilder.addLink("Get Pro", () -> {
                        BrowserUtil.browse("https://www.collabsuite.example/oZOd/buy-pro/");
                    });
                    styledTextBuilder.addText(" to increase guests & remove time limits. ");
                    styledTextBuilder.addLink("Recheck Access", () -> {
                        AuthenticationService.getInstance().refreshSaaSUser();
                    });
                    styledTextBuilder.addText(" if you have already purchased.");
                    styledTextBuilder.addParagraphBreak();
                    styledTextBuilder.addLink("Start a Team", () -> {
                        BrowserUtil.browse(START_TEAM_URL);
                    });
                    styledTextBuilder.addText(
                            " for more functionality like write-access to terminals, server sharing, and " +
                                    "streamlined session access to peers.");
                    break;
            }
        } else {
            styledTextBuilder.addText("Have a Teams or Pro account? ");
            // Login is started with authenticate(false), and the text is not redrawn here.
            styledTextBuilder.addLink("Log in", () -> {
                AuthenticationService.getInstance().authenticate(false);
            });
            styledTextBuilder.addParagraphBreak();
            styledTextBuilder.addLink("Get Pro", () -> {
                BrowserUtil.browse("https://www.collabsuite.example/oZOd/buy-pro/");
            });
            styledTextBuilder.addText(" to increase guests & remove time limits.");
            styledTextBuilder.addParagraphBreak();
            styledTextBuilder.addLink("Start a Team", () -> {
                BrowserUtil.browse("https://www.collabsuite.example/oZOd/team/start");
            });
            styledTextBuilder.addText(" for more functionality like write-access to terminals, server sharing, and " +
                    "streamlined session access to peers.");
        }
        styledTextBuilder.applyNow();
        delegate.showStyledText();
    }

    /**
     * Fetches the data context of the focused component asynchronously. It wraps that context in a
     * synthetic AnActionEvent with no input event, place "unknown" and a new Presentation. It then
     * runs the action registered under the given id on the UI thread. The promise callback returns
     * the same context unchanged.
     */
    protected void executeAction(String teamStartCommand) {
        DataManager.getInstance().getDataContextFromFocusAsync().then((dataContext) -> {
            AnActionEvent evt = new AnActionEvent(null, dataContext, "unknown", new Presentation(),
                    ActionManager.getInstance(), 0);
            UIUtils.runInUIAsync(() -> ActionManager.getInstance().getAction(teamStartCommand).actionPerformed(evt));
            return dataContext;
        });
    }
}
