/*
 * Defines a fixed two-level tree of node constants for the presence view. Top-level nodes have a
 * null parent, and each child points at its group. Each node carries an ActionProvider that picks,
 * from a given PresenceViewActions, the action set for that row; a null result means the row has
 * no actions. The session group and its invite leaf choose between team and no-team variants at
 * call time, depending on the container manager's connection and team state.
 */
package com.privavik.codetogether.ui.window;

import com.privavik.codetogether.ui.tree.StyledTreeActionSets;

public class PresenceViewNodes {
    /**
     * Nodes act as identity keys; the parent cannot change, and the provider is set only by the
     * constructor.
     */
    public static class Node {
        public final Node parent;
        private ActionProvider provider;

        public Node(Node parent, ActionProvider provider) {
            this.parent = parent;
            this.provider = provider;
        }

        /**
         * Delegates to the provider, so the result can differ between calls and can be null.
         */
        public StyledTreeActionSets.StyledTreeActionSet actions(PresenceViewActions actions) {
            return provider.actions(actions);
        }
    }

    /**
     * For example, when the manager is enabled, connected and has teams, this returns
     * groupSessionTeams; otherwise it returns groupSessionNoTeams.
     */
    public static final Node SESSION = new Node(null, actions -> {
        if (actions.getContainer().getManager().isEnabledConnectedAndHasTeams()) {
            return actions.groupSessionTeams;
        }

        return actions.groupSessionNoTeams;
    });

    public static final Node SESSION_INVITE_LEAF = new Node(SESSION, actions -> {
        if (actions.getContainer().getManager().isEnabledConnectedAndHasTeams()) {
            return actions.leafInviteTeams;
        }
        
        return actions.leafInviteNoTeams;
    });

    public static final Node SESSION_TRY_LOCALLY_LEAF = new Node(SESSION, actions -> actions.leafTryLocally);

    public static final Node SESSION_STOP_LEAF = new Node(SESSION, actions -> actions.leafStopSession);

    public static final Node ROOMS = new Node(null, actions -> actions.groupRooms);

    public static final Node ROOMS_NEW_ROOM = new Node(ROOMS, actions -> actions.leafNewRoom);

    public static final Node ROOMS_FORCE_FOLLOW = new Node(ROOMS, actions -> actions.leafForceFollow);

    public static final Node ROOMS_FOLLOW_OTHER = new Node(ROOMS, actions -> actions.leafFollowOther);

    /**
     * Terminal rows offer no actions.
     */
    public static final Node TERMINALS = new Node(null, actions -> null);

    public static final Node TERMINALS_NO_TERMINALS = new Node(TERMINALS, actions -> null);

    public static final Node MODIFIED = new Node(null, actions -> actions.groupFiles);

    public static final Node MODIFIED_NO_CHANGES = new Node(MODIFIED, actions -> null);

    /**
     * Top-level node whose own action set is the single add-port leaf rather than a group.
     */
    public static final Node PROCESS_PORTS = new Node(null, actions -> actions.leafAddPort);

    public static final Node PROCESS_TEAMS_ONLY = new Node(PROCESS_PORTS, actions -> actions.leafPortNoTeams);

    public static final Node NO_PROCESSES_AVAILABLE = new Node(PROCESS_PORTS, actions -> null);

    /**
     * Single-method interface, so each node above supplies its provider as a lambda.
     */
    public interface ActionProvider {
        StyledTreeActionSets.StyledTreeActionSet actions(PresenceViewActions actions);
    }
}
