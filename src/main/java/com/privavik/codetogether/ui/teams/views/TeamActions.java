/*
 * Defines the actions offered on nodes of the teams tree and groups them into the action sets that
 * TeamNodes hands out per node. Each action is built with a label, an icon name and a handler that
 * takes the clicked node, and most handlers forward to the manager of the shared TeamContainer.
 * Several handlers cast the node to the type they expect, so each set must be attached only to
 * nodes of that type.
 */
package com.privavik.codetogether.ui.teams.views;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.teams.model.TeamID;
import com.privavik.codetogether.ui.teams.model.TeamIDE;
import com.privavik.codetogether.ui.teams.model.TeamOnlineUser;
import com.privavik.codetogether.ui.teams.services.OnPremTeamKeyManager;
import com.privavik.codetogether.ui.teams.services.TeamContainer;
import com.privavik.codetogether.ui.tree.IStyledTreeAction;
import com.privavik.codetogether.ui.tree.StyledTreeActionSets;
import com.privavik.codetogether.util.CopyToClipboard;
import com.privavik.codetogether.util.TeamCodeService;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.openapi.options.ShowSettingsUtil;

import java.util.Collections;

public class TeamActions extends StyledTreeActionSets {

    /**
     * Public because TeamNodes reads it to pick the top-level set, and it checks it for null.
     */
    public TeamContainer teamContainer = null;
    public StyledTreeActionSet topLevelActions;
    public StyledTreeActionSet topLevelActionsNoTeams;
    public StyledTreeActionSet teamSession;
    public StyledTreeActionSet teamIde;
    public final StyledTreeActionSet leafActiveSession;
    public final StyledTreeActionSet leafOnlineUser;
    public final StyledTreeActionSet joinTeamLeaf;
    public final StyledTreeActionSet teamLeaf;
    public final StyledTreeActionSet recheckAccessLeaf;

    /**
     * The action fields below are declared after this constructor, but as instance initializers
     * they run before its body, so they are already set when the sets are built here.
     */
    public TeamActions(TeamContainer teamContainer) {
        this.teamContainer = teamContainer;
        // TeamNodes uses this set when there is an active connection and the settings-only set
        // below otherwise.
        topLevelActions = new StyledTreeActionSet(null, goOffline, settings);
        topLevelActionsNoTeams = new StyledTreeActionSet(null, settings);
        leafActiveSession = new StyledTreeActionSet(joinSession, joinSession);
        leafOnlineUser = new StyledTreeActionSet(null, requestStartSession, inviteToSession);
        joinTeamLeaf = new StyledTreeActionSet(joinTeam, joinTeam);
        teamLeaf = new StyledTreeActionSet(null, copyTeamCode, leaveTeam);

        recheckAccessLeaf = new StyledTreeActionSet(recheckAccess, recheckAccess);
    }

    private final IStyledTreeAction goOffline = action(
            "Go Offline",
            "logout",
            (node) -> teamContainer.getManager().goOffline());

    private final IStyledTreeAction settings = action(
            "Open Settings",
            "gear",
            (node) -> UIUtils.runInUIAsync(
                    () -> ShowSettingsUtil.getInstance().showSettingsDialog(teamContainer.getProject(), "CodeTogether")));

    /**
     * Requires a TeamIDE node.
     */
    private final IStyledTreeAction joinSession = action(
            "Join Session",
            "inbox-arrow-down",
            (node) -> teamContainer.getManager().joinSession((TeamIDE) node));

    private final IStyledTreeAction inviteToSession = action(
            "Invite to Session",
            "user-plus-solid",
            (node) -> {
                TeamOnlineUser user = (TeamOnlineUser) node;
                // Wraps the single user in a one-element list for the manager's invite call.
                teamContainer.getManager().inviteToMySession(Collections.singletonList(user));
            },
            (node) -> {
                if (!teamContainer.getManager().isAlreadyInSession()) {
                    return false;
                }
                TeamOnlineUser user = (TeamOnlineUser) node;

                Participant[] mySessionParticipants = teamContainer.getManager().getMySessionParticipants();
                TeamOnlineUser hostUser = teamContainer.getManager().getRunningSessionHostUser();
                return teamContainer.getManager().isAvailableUserForMySession(user, hostUser,
                        mySessionParticipants);
            });

    private final IStyledTreeAction requestStartSession = action(
            "Ask to Host a Session",
            "play",
            (node) -> teamContainer.getManager().requestSession((TeamOnlineUser) node));

    private final IStyledTreeAction joinTeam = action(
            "Join/Create New Team",
            "plus",
            (node) -> teamContainer.getManager().joinCreateTeam());

    private final IStyledTreeAction copyTeamCode = action(
            "Copy Team Code to Clipboard",
            "clipboard-outline",
            (node) ->
                    UIUtils.runInUIAsync(() -> {
                        // Only on-premises setups copy anything; elsewhere the action does
                        // nothing. This check also guards the cast of the key manager to
                        // OnPremTeamKeyManager.
                        if (TeamContainer.isOnPremises()) {
                            TeamID teamId = (TeamID) node;

                            TeamCodeService.TeamCode teamCode = ((OnPremTeamKeyManager) teamContainer.getKeyManager())
                                    .getTeamCode(teamId);
                            CopyToClipboard copy = new CopyToClipboard();
                            copy.copy(teamCode.code);
                        }
                    }));

    private final IStyledTreeAction leaveTeam = action(
            "Leave Team",
            "close-box-outline",
            (node) -> {
                try {
                    // A refused leave raises IllegalAccessException, which is only logged here.
                    teamContainer.getManager().leaveTeam((TeamID) node);
                } catch (IllegalAccessException e) {
                    CodeTogetherCore.log(e);
                }
            });
    private final IStyledTreeAction recheckAccess = action(
            "Recheck Access",
            "refresh",
            (node) -> AuthenticationService.getInstance().refreshSaaSUser());

}
