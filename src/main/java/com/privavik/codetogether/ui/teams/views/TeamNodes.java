/*
 * Declares the fixed nodes of the teams tree, each linked to an optional parent and to a rule that
 * picks its TeamActions set.
 */
package com.privavik.codetogether.ui.teams.views;

import com.privavik.codetogether.ui.tree.StyledTreeActionSets;

public class TeamNodes {

    public interface ActionProvider {

        StyledTreeActionSets.StyledTreeActionSet actions(TeamActions actions);

    }

    /**
     * Pairs an optional parent node with a provider that picks an action set from a TeamActions
     * instance when asked.
     */
    public static class Node {

        public final Node parent;

        private ActionProvider provider;

        public Node(Node parent, ActionProvider provider) {
            this.parent = parent;
            this.provider = provider;
        }

        public StyledTreeActionSets.StyledTreeActionSet actions(TeamActions actions) {
            return provider.actions(actions);
        }

    }

    /**
     * Falls back to the settings-only set unless a container, its manager and an active connection
     * all exist.
     */
    public static final Node THIS_IDE = new Node(null, (actions) -> {
        if (actions.teamContainer == null || actions.teamContainer.getManager() == null ||
                actions.teamContainer.getManager().getActiveConnection() == null) {
            return actions.topLevelActionsNoTeams;
        }
        return actions.topLevelActions;
    });

    /**
     * Returning null means the node offers no action set.
     */
    public static final Node TEAMS = new Node(null, (actions) -> {
        return null;
    });

    public static final Node AVAILABLE_SESSIONS = new Node(null, (actions) -> {
        return null;
    });

    public static final Node OTHER_IDES = new Node(null, (actions) -> {
        return null;
    });

    /**
     * Placeholder leaves point through parent to the group they appear under.
     */
    public static final Node NO_MEMBERS_LEAF = new Node(OTHER_IDES, (actions) -> {
        return null;
    });

    public static final Node NO_SESSIONS_LEAF = new Node(AVAILABLE_SESSIONS, (actions) -> {
        return null;
    });

    public static final Node NO_TEAM_LEAF = new Node(null, (actions) -> {
        return null;
    });

    /**
     * Both TEAMS children offer a single-action set built in TeamActions.
     */
    public static final Node JOIN_CREATE_TEAM = new Node(TEAMS, (actions) -> {
        return actions.joinTeamLeaf;
    });

    public static final Node RECHECK_ACCESS = new Node(TEAMS, (actions) -> {
        return actions.recheckAccessLeaf;
    });

}
