/*
 * Starts a new sharing session for the current project. update hides the action when a Session or
 * ClSession is already connected or when SSO login is required. On a private edge server it also
 * needs a connection without a pending SSO challenge, or offline status. actionPerformed checks
 * the plugin installation and the Rider warning, then creates a Session, opens the presence view
 * and connects.
 */
package com.privavik.codetogether.ui.action;

import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.ui.dialog.RiderWarningDialog;
import com.privavik.codetogether.ui.teams.services.TeamContainerManager;
import com.privavik.codetogether.ui.teams.services.TeamManager;
import com.privavik.codetogether.ui.teams.services.TeamManager.TeamConnectionStatus;
import com.privavik.codetogether.util.CodeTogetherURLService;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.WindowManager;

import java.awt.Window;

import javax.swing.JOptionPane;

import org.jetbrains.annotations.NotNull;

public class StartSessionAction extends ClipboardAction {
	
	public static final String ID = "com.privavik.codetogether.ui.action.StartSessionAction";

	public StartSessionAction() {
		
	}

	@Override
	public void update(AnActionEvent e) {
		Project project = e.getProject();
		// A null project hides the action, and a connected session of either kind means one is
		// already running here.
		if (project == null || SessionManager.getInstance().isConnectedFor(project) || ClSessionManager.getInstance().isConnectedFor(project)) {
			e.getPresentation().setVisible(false);
			return;
		}
		TeamManager teamManager = TeamContainerManager.getInstance().getFor(project).getManager();
		TeamConnectionStatus status = teamManager.getStatus();
		if (status == TeamConnectionStatus.ssoLoginRequired) {
			e.getPresentation().setVisible(false);
			return;
		}
		// Outside a private edge server, every status other than ssoLoginRequired shows the
		// action.
		if (!CodeTogetherURLService.isPrivateEdgeServer())
			e.getPresentation().setVisible(true);
		else {
			// Example: connected with a challenge URL hides the action, connected without one
			// shows it, and offline shows it whatever the connection holds.
			boolean visible = (status ==  TeamConnectionStatus.connected && teamManager.getActiveConnection() != null && !teamManager.getActiveConnection().hasSSOChallengeURL()) || status == TeamConnectionStatus.offline;
			e.getPresentation().setVisible(visible);
		}
	}

	@Override
	public void actionPerformed(@NotNull AnActionEvent event) {
		if (!checkCTPluginInstall()) 
			return;
		
		if (RiderWarningDialog.shouldCancelStartup()) {
			return;
		}

		Project project = event.getProject();
		if (project == null)
			return;
        // create registers the Session with the manager, so the dispose below is what removes it
        // again.
        final Session session = SessionManager.getInstance().create(project);
        UIUtils.openPresenceView(project);
        // The callback checks the actual connection state rather than just completion, so a
        // finished but failed attempt leaves no registered Session behind.
        session.clientService.connect().thenAccept(ignored -> {
            if (!session.clientService.isConnected()) {
				SessionManager.getInstance().dispose(project);
			}
        });
	}

	// More than one enabled CodeTogether plugin: offer to disable the marketplace one and restart
	private boolean checkCTPluginInstall() {
		int ctPluginsCount = 0;
		IdeaPluginDescriptor[] plugins = PluginManager.getPlugins();
		for (IdeaPluginDescriptor descriptor : plugins) {
			if (!descriptor.isEnabled()) {
				continue;
			}
			String pluginId = descriptor.getPluginId().getIdString();
			// Only enabled plugins whose ID has the shared prefix count, and the loop stops at the
			// second match because only "more than one" matters.
			if (pluginId.startsWith("com.privavik.codetogether")) {
				ctPluginsCount += 1;
				if (ctPluginsCount > 1) {
					break;
				}
			}
		}

		if (ctPluginsCount > 1) {
			Window frame = null;

			// With no application there is no frame, and the dialog opens with a null parent.
			if (ApplicationManager.getApplication() != null) {
				frame = (Window) WindowManager.getInstance().findVisibleFrame();
			}

			String message = "To correctly work with On-Premises deployments of CodeTogether,\n"
					+ "it is required to disable the Marketplace-version of CodeTogether.\n\n"
					+ "Disable the Cloud-based CodeTogether now and restart the IDE?\n" + "\n";

			int response = JOptionPane.showOptionDialog(frame, message, "Disable Cloud-based CodeTogether?",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null,
					new String[] { "Continue and Restart", "Cancel" }, "Cancel");
			// Index 0 is the first button, so only that choice disables the plugin with the exact
			// base ID and restarts. Either way false is returned, and no session starts.
			if (response == 0) {
				PluginManager.disablePlugin("com.privavik.codetogether");
				ApplicationManagerEx.getApplicationEx().restart();
			}
			return false;
		}
		return true;
	}

}
