/*
 * Signs out of both the account service and SSO. The action is visible when either one is signed
 * in. On click it disconnects the project's connected Session and logs out if authenticated. If
 * SSO is signed on, it clears the SSO data and, on-premises, resets the team connection.
 */
package com.privavik.codetogether.ui.action;

import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.teams.services.SSODataManager;
import com.privavik.codetogether.ui.teams.services.TeamContainer;
import com.privavik.codetogether.ui.teams.services.TeamContainerManager;
import com.privavik.codetogether.ui.teams.services.TeamManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import java.util.Optional;

public class LogoutAction extends AnAction
{
    public static final String ID = "com.privavik.codetogether.ui.action.LogoutAction";

    public LogoutAction()
    {

    }

    @Override
    public void update(AnActionEvent e)
    {
        e.getPresentation().setVisible(AuthenticationService.getInstance().isAuthenticated() || SSODataManager.getInstance().isSignedOn());
    }

    @Override
    public void actionPerformed(AnActionEvent event)
    {
        Optional<Session> session = SessionManager.getInstance().getFor(event.getProject());
        if (session.isPresent() && session.get().clientService.isConnected())
        {
            session.get().clientService.disconnect();
        }

        // Each sign-out is checked separately, so only the mechanisms in use are cleared.
        if (AuthenticationService.getInstance().isAuthenticated())
        {
            AuthenticationService.getInstance().logout();
        }

        if (SSODataManager.getInstance().isSignedOn())
        {
            SSODataManager.getInstance().clear();

            // The team connection is reset only on-premises and only when SSO was signed on.
            if (TeamContainer.isOnPremises())
            {
                Project project = event.getProject();

                TeamContainer teamContainer = TeamContainerManager.getInstance().getFor(project);
                TeamManager teamManager = teamContainer.getManager();

                // The connection state is read after the SSO data is cleared and then handed to
                // resetTeamConnection.
                boolean hasConnection = teamManager.isEnabledAndConnected();
                teamManager.resetTeamConnection(hasConnection);
            }
        }
    }
}
