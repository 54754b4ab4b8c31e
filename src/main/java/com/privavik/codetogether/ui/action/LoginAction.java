/*
 * Starts a sign-in. On-premises, the action is shown only when the active team connection offers
 * an SSO challenge URL, and clicking opens that URL in the browser. Elsewhere it is shown while
 * the user is not authenticated, and clicking calls authenticate(false). Any connected Session for
 * the project is disconnected first.
 */
package com.privavik.codetogether.ui.action;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.teams.comms.TeamConnection;
import com.privavik.codetogether.ui.teams.services.TeamContainer;
import com.privavik.codetogether.ui.teams.services.TeamContainerManager;
import com.privavik.codetogether.ui.teams.services.TeamManager;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import java.net.MalformedURLException;
import java.util.Optional;

public class LoginAction extends AnAction {
    public static final String ID = "com.privavik.codetogether.ui.action.LoginAction";
	public LoginAction() {
		
	}

	@Override
	public void update(AnActionEvent e) {
        boolean isVisible = false;

		// isOnPremises chooses between SSO through the team connection and the service's own
		// authentication; actionPerformed repeats the same split.
		if(TeamContainer.isOnPremises())
		{
            Project project = e.getProject();

            TeamContainer teamContainer = TeamContainerManager.getInstance().getFor(project);
            TeamManager teamManager = teamContainer.getManager();

            // The null check comes first, so a missing active connection leaves the action hidden
            // instead of failing.
            isVisible = teamManager.getActiveConnection() != null && teamManager.getActiveConnection().hasSSOChallengeURL();
		}
		else
		{
			isVisible = !AuthenticationService.getInstance().isAuthenticated();
		}

		e.getPresentation().setVisible(isVisible);
	}

	@Override
	public void actionPerformed(AnActionEvent event) {
		Optional<Session> session = SessionManager.getInstance().getFor(event.getProject());
		// The session is ended before either sign-in path starts.
		if (session.isPresent() && session.get().clientService.isConnected())
		{
			session.get().clientService.disconnect();
		}

		if(TeamContainer.isOnPremises())
		{
            Project project = event.getProject();

            TeamContainer teamContainer = TeamContainerManager.getInstance().getFor(project);
            TeamManager teamManager = teamContainer.getManager();
            try
            {
                TeamConnection activeConnection = teamManager.getActiveConnection();
                // With no active connection the click does nothing; a malformed challenge URL is
                // logged rather than thrown.
                if (activeConnection != null)
                    BrowserUtil.browse(activeConnection.getSSOChallengeURL().toURL());
            }
            catch (MalformedURLException e)
            {
                CodeTogetherCore.log(e);
            }
		}
		else
		{
			AuthenticationService.getInstance().authenticate(false);
		}
	}

}
