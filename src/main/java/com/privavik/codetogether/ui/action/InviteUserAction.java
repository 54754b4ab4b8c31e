/*
 * Hands out the invite URL of the project's active session. It looks first for a regular Session
 * and then for a ClSession, and the action is visible when the one it finds is connected. On click
 * it invites team members through the TeamManager when teams are usable. Otherwise it copies the
 * URL to the clipboard and shows a confirmation dialog.
 */
package com.privavik.codetogether.ui.action;

import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.ui.dialog.URLCopiedDialog;
import com.privavik.codetogether.ui.teams.services.TeamContainerManager;
import com.privavik.codetogether.ui.teams.services.TeamManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InviteUserAction extends ClipboardAction
{

    public static final String ID = "com.privavik.codetogether.ui.action.InviteUserAction";

    @Override
    public void update(AnActionEvent e)
    {
        Optional<Session> session = SessionManager.getInstance().getFor(e.getProject());
        // A present Session alone decides visibility, so a disconnected Session hides the action
        // even while a ClSession is connected.
        if (session.isPresent())
        {
            e.getPresentation().setVisible(session.get().clientService.isConnected());
        }
        else
        {

            Optional<ClSession> clSession = ClSessionManager.getInstance().getFor(e.getProject());

            e.getPresentation().setVisible(clSession.isPresent() && clSession.get().clientService.isConnected());
        }
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event)
    {
        Project project = event.getProject();

        TeamManager teamManager = TeamContainerManager.getInstance().getFor(project).getManager();
        // Both manager checks must pass; if either fails, the clipboard path is taken instead.
        if (teamManager.isEnabled() && teamManager.isEnabledConnectedAndHasTeams())
        {
            teamManager.inviteTeamMembers(getInviteUrl(project));
        }
        else
        {
            copyToClipboard(project);
        }
    }

    private void copyToClipboard(Project project)
    {
        String inviteUrl = getInviteUrl(project);
        // With no connected session the URL is null, so nothing is copied and no dialog appears.
        if (inviteUrl != null)
        {
            copyToClipboard(inviteUrl);
            URLCopiedDialog dialog = new URLCopiedDialog();
            dialog.showAsync();
        }
    }

    @Nullable
    public static String getInviteUrl(Project project)
    {
        Optional<Session> session = SessionManager.getInstance().getFor(project);
        // Unlike update, a Session that is present but disconnected falls through to the ClSession
        // check here. When both are connected, the Session's URL wins.
        if (session.isPresent() && session.get().clientService.isConnected())
        {
            return session.get().clientService.getInviteURL();
        }
        else
        {

            Optional<ClSession> clSession = ClSessionManager.getInstance().getFor(project);
            if (clSession.isPresent() && clSession.get().clientService.isConnected())
            {
                // The ClSession returns a URL object, so toString turns it into the same string
                // form the Session returns.
                return clSession.get().clientService.getInviteURL().toString();
            }
        }
        return null;
    }
}
