/*
 * Supplies the labels, tooltips, actions and child lists for a team and session tree, and copies
 * that tree into Swing DefaultMutableTreeNode objects under a single root. getElements picks the
 * top-level nodes, getChildren expands each one from the team container's manager, key manager and
 * state tracker, and rebuildTree walks both recursively into the root. IDE labels are cached by
 * client id, and TeamID objects are cached by team id across calls. rebuildTree uses the root as
 * it is, so getRootElement must have run once before it.
 */
package com.privavik.codetogether.ui.teams.views;

import com.privavik.codetogether.alerts.license.CodeTogetherLicenseService;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.teams.model.SaaSTeam;
import com.privavik.codetogether.ui.teams.model.TeamClient;
import com.privavik.codetogether.ui.teams.model.TeamID;
import com.privavik.codetogether.ui.teams.model.TeamIDE;
import com.privavik.codetogether.ui.teams.model.TeamOnlineUser;
import com.privavik.codetogether.ui.teams.services.AlertMessage;
import com.privavik.codetogether.ui.teams.services.SaaSTeamKeyManager;
import com.privavik.codetogether.ui.teams.services.TeamContainer;
import com.privavik.codetogether.ui.teams.services.TeamStateTracker;
import com.privavik.codetogether.ui.tree.IStyledTreeAction;
import com.privavik.codetogether.ui.tree.IStyledTreeProvider;
import com.privavik.codetogether.ui.tree.OpenURLAction;
import com.privavik.codetogether.ui.tree.StyledTreeActionSets;
import com.privavik.codetogether.ui.tree.StyledTreeManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

public class TeamProvider implements IStyledTreeProvider {

	/**
	 * TeamID that also carries its own tree actions; getActions returns these in place of any
	 * action set. getChildren creates one only for a SaaS team whose actions include
	 * "manage_members".
	 */
	private class TeamIDWithActions extends TeamID {

		public IStyledTreeAction[] actions;

		public TeamIDWithActions(String teamId, IStyledTreeAction[] actions) {
			super(teamId);
			this.actions = actions;
		}

	}

	public static final StyledTreeLabel startSessionAction = new StyledTreeLabel("play", //$NON-NLS-1$
			"", "Start session", false);

	public static final StyledTreeLabel joinSessionAction = new StyledTreeLabel("link", //$NON-NLS-1$
			"", "Join session by URL", false);

	public static final StyledTreeLabel availableSessionsElement = new StyledTreeLabel("Remote Sessions", //$NON-NLS-1$
			"", true);

	public static final StyledTreeLabel teamElement=new StyledTreeLabel("Your Teams","",true); //$NON-NLS-1$
	public static final StyledTreeLabel noTeamElement=new StyledTreeLabel("","Not a team member",false); //$NON-NLS-1$

	public static final StyledTreeLabel joinTeamElement=new StyledTreeLabel("plus","","Join/create new team",false);//$NON-NLS-1$
	
	public static final StyledTreeLabel otherIDEsElement = new StyledTreeLabel("Other IDEs", "", true); //$NON-NLS-1$

	public static final StyledTreeLabel noSessionsElement = new StyledTreeLabel("", "No available sessions", //$NON-NLS-1$
			false);

	public static final StyledTreeLabel noMembersElement = new StyledTreeLabel("", "No connected members", false); //$NON-NLS-1$

	/**
	 * Only the label caches are emptied; the teams map keeps its TeamID objects, including the
	 * ones with actions, for the life of the provider.
	 */
	public void clearCaches() {
		sessionElements.clear();
		ideElements.clear();
	}

	private final TeamContainer teamContainer;

	private Map<String, StyledTreeLabel> sessionElements = new HashMap<String, StyledTreeLabel>();

	/**
	 * Labels for TeamIDE elements keyed by clientId and filled lazily by getLabel. A cached label
	 * keeps its first hosting state and participant count until clearCaches runs.
	 */
	private Map<String, StyledTreeLabel> ideElements = new HashMap<String, StyledTreeLabel>();

	/**
	 * One TeamID per team id string, reused by getChildren so the same team keeps the same element
	 * object and its SaaS actions are looked up only once.
	 */
	private Map<String, TeamID> teams = new HashMap<String, TeamID>();

	private TeamActions actions;

	private StyledTreeManager manager;

	public static final StyledTreeLabel recheckAccessElement = new StyledTreeLabel("refresh", "", "Recheck Access", false); //$NON-NLS-2$

	/**
	 * The action sets share the same container, so the actions and the labels see the same team
	 * state.
	 */
	public TeamProvider(TeamContainer teamContainer) {
		this.actions = new TeamActions(teamContainer);
		this.teamContainer = teamContainer;
	}

	@Override
	public StyledTreeLabel getLabel(Object element) {
		if (element == TeamNodes.THIS_IDE) {
			return renderTopNode();
		}
		if (element instanceof AlertMessage) {
			return renderAlertMessage((AlertMessage) element);
		}
		if (element == TeamNodes.AVAILABLE_SESSIONS) {
			return availableSessionsElement;
		}
		if (element == TeamNodes.NO_SESSIONS_LEAF) {
			return noSessionsElement;
		}
		if (element == TeamNodes.TEAMS) {
			return teamElement;
		}
		if (element == TeamNodes.NO_TEAM_LEAF) {
			return noTeamElement;
		}
		if (element == TeamNodes.JOIN_CREATE_TEAM) {
			return joinTeamElement;
		}
		if (element == TeamNodes.RECHECK_ACCESS) {
			return recheckAccessElement;
		}
		if (element == TeamNodes.OTHER_IDES) {
			return otherIDEsElement;
		}
		if (element == TeamNodes.NO_MEMBERS_LEAF) {
			return noMembersElement;
		}
		if (element instanceof TeamIDE) {
			TeamIDE teamIDE = (TeamIDE) element;
			// A cache hit skips rendering, so later changes to this IDE's session are not
			// reflected until the cache is cleared.
			StyledTreeLabel label = ideElements.get(teamIDE.clientId);
			if (label == null) {
				label = renderTeamIDE(teamIDE);
				ideElements.put(teamIDE.clientId, label);
			}
			return label;
		}
		if (element instanceof TeamID) {
			return renderTeamId((TeamID) element);
		}
		if (element instanceof TeamOnlineUser) {
			return renderOnlineUser((TeamOnlineUser) element);
		}
		return null;
	}

	private StyledTreeLabel renderOnlineUser(TeamOnlineUser user) {
		StyledTreeLabel label = new StyledTreeLabel();

		if (teamContainer.getManager().isUs(user)) {
			label.label = "You as " + user.userName;
		} else {
			label.label = user.userName;
		}

		// Counts distinct client ids: three ids give "3 clients", while one id or none gives "1
		// client".
		Set<String> clients = user.getUniqueClientIds();
		if (clients.size() > 1) {
			label.description = clients.size() + " clients";
		} else {
			label.description = "1 client";
		}

		return label;
	}

	private StyledTreeLabel renderAlertMessage(AlertMessage element) {
		StyledTreeLabel label = new StyledTreeLabel();
		label.label = element.message;
		label.description = element.scope;
		return label;
	}

	private StyledTreeLabel renderTopNode() {
		StyledTreeLabel label = new StyledTreeLabel();
		label.title = true;

		// When no user name is known, the description stays unset and only "Connected" shows.
		String name = AuthenticationService.getInstance().getUserName(null);
		label.label = "Connected";
		if (name != null) {
			label.description = "as " + name;
		}
		return label;
	}

	private StyledTreeLabel renderTeamIDE(TeamIDE teamIDE) {
		StyledTreeLabel label = new StyledTreeLabel();

		label.label = teamIDE.userName;
		// Only a hosting IDE with a session gets a participant count. One participant shows
		// "idle". Three participants give others = 2, which renders as the IDE name plus "w/2
		// others".
		if (teamIDE.availability == TeamIDE.TeamIDEAvailability.hosting && teamIDE.session != null) {
			if (teamIDE.session.participantNames.length < 2) {
				label.description = teamIDE.ideType.getName() + " :: idle";
			} else {
				int others = teamIDE.session.participantNames.length - 1;
				String message;
				if (others == 1) {
					message = "{0} w/{1} other";
				} else {
					message = "{0} w/{1} others";
				}
				label.description = MessageFormat.format(message, teamIDE.ideType.getName(), others);
			}
		} else {
			label.description = teamIDE.ideType.getName();
		}

		return label;
	}

	private StyledTreeLabel renderTeamId(TeamID teamID) {
		StyledTreeLabel label = new StyledTreeLabel();
		label.label = teamContainer.getKeyManager().getTeamName(teamID);
		TeamStateTracker teamStateTracker = teamContainer.getManager().getTeamStateTracker();

		// The expired state takes priority over the online count. A missing tracker or an empty or
		// null user list all show "0 online".
		if (teamContainer.getManager().isTeamExpired(teamID.teamId)) {
			label.description = "Expired";
		} else {
			List<TeamOnlineUser> users = teamStateTracker != null ? teamStateTracker.getOnlineUsersForTeam(teamID)
					: Collections.<TeamOnlineUser>emptyList();
			if (users != null && !users.isEmpty()) {
				label.description = users.size() + " online";
			} else {
				label.description = "0 online";
			}
		}
		return label;
	}

	private DefaultMutableTreeNode root;

	@Override
	public DefaultMutableTreeNode getRootElement() {
		// Created on first request and reused after that; rebuildTree relies on this having
		// happened.
		if (root == null) {
			root = new DefaultMutableTreeNode("ROOT");
		}
		return root;
	}

	@Override
	public void setStyledTreeManager(StyledTreeManager manager) {
		this.manager = manager;
	}

	@Override
	public String getTooltip(Object element) {
		if (element instanceof TeamIDE) {
			TeamIDE teamIDE = (TeamIDE) element;
			if (teamIDE.availability == TeamIDE.TeamIDEAvailability.hosting) {
				if (teamIDE.session != null && teamIDE.session.participantNames != null
						&& teamIDE.session.participantNames.length >= 1) {
					return "In session: " + String.join(", ", teamIDE.session.participantNames);
				} else {
					return "waiting for others";
				}
			}
		}
		return null;
	}

	@Override
	public IStyledTreeAction getOpenAction(Object element) {
		if (element instanceof AlertMessage) {
			final AlertMessage alert = ((AlertMessage) element);
			if (alert.action != null) {
				return alert.action;
			} else {
				return null;
			}
		}
		StyledTreeActionSets.StyledTreeActionSet actionSet = getActionSet(element);
		return actionSet == null ? null : actionSet.defaultAction;
	}

	@Override
	public IStyledTreeAction[] getActions(Object element) {
		if (element instanceof AlertMessage) {
			final AlertMessage alert = ((AlertMessage) element);
			if (alert.action != null) {
				return new IStyledTreeAction[] { alert.action };
			} else {
				return null;
			}
		}
		if (element instanceof TeamIDWithActions) {
			TeamIDWithActions teamActions = (TeamIDWithActions) element;
			return teamActions.actions;
		}
		StyledTreeActionSets.StyledTreeActionSet actionSet = getActionSet(element);
		return actionSet == null ? null : actionSet.actions;
	}

	/**
	 * Nodes supply their own set from the shared actions. Only hosting IDEs get session actions.
	 * Teams get leaf actions only on premises. Online users get actions unless the user is
	 * ourselves.
	 */
	public StyledTreeActionSets.StyledTreeActionSet getActionSet(Object element) {
		if (element instanceof TeamNodes.Node) {
			return ((TeamNodes.Node) element).actions(actions);
		}

		if (element instanceof TeamIDE) {
			TeamIDE ide = ((TeamIDE) element);
			if (ide.availability == TeamIDE.TeamIDEAvailability.hosting) {
				return actions.leafActiveSession;
			}
			return null;
		}

		if (element instanceof TeamID && TeamContainer.isOnPremises()) {
			return actions.teamLeaf;
		}

		if (element instanceof TeamOnlineUser && !teamContainer.getManager().isUs(((TeamOnlineUser) element))) {
			return actions.leafOnlineUser;
		}

		return null;
	}

	/**
	 * With no teams, Teams comes before Remote Sessions; once the user has teams, Remote Sessions
	 * comes first. Any license alert is prepended with addFirst, so it sits above everything.
	 */
	public Object[] getElements() {
		Set<String> myTeams = teamContainer.getManager().getMyTeamsIDs();

		LinkedList<Object> result = new LinkedList<Object>();

		if (myTeams.isEmpty()) {
			result.addAll(Arrays.asList(new Object[] { TeamNodes.THIS_IDE, TeamNodes.TEAMS,
					TeamNodes.AVAILABLE_SESSIONS }));
		} else {
			result.addAll(Arrays.asList(new Object[] { TeamNodes.THIS_IDE, TeamNodes.AVAILABLE_SESSIONS,
					TeamNodes.TEAMS }));
		}
		
		if (CodeTogetherLicenseService.getInstance().getLicenseAlert() != null) {
			result.addFirst(CodeTogetherLicenseService.getInstance().getLicenseAlert());
		}

		return result.toArray(new Object[result.size()]);
	}

	/**
	 * Synchronized so that concurrent expansions do not interleave their updates to the teams
	 * cache.
	 */
	public synchronized Object[] getChildren(Object parentElement) {
		TeamStateTracker teamStateTracker = teamContainer.getManager().getTeamStateTracker();
		Set<String> myTeams = teamContainer.getManager().getMyTeamsIDs();

		if (parentElement == TeamNodes.THIS_IDE) {
			List<AlertMessage> alerts = teamContainer.getManager().getAlertMessages();
			// If the manager returns no alert list, the method falls through the other checks and
			// returns null for THIS_IDE.
			if (alerts != null) {
				List<Object> children = new ArrayList<Object>(alerts.size() + 2);
				children.addAll(alerts);
				return children.toArray();
			}
		}
		if (parentElement == TeamNodes.TEAMS) {
			List<Object> children = new ArrayList<Object>();
			if (myTeams.isEmpty()) {
				children.add(TeamNodes.NO_TEAM_LEAF);
			} else {
				SaaSTeamKeyManager saasTeamManager = null;
				// Per-team SaaS actions are only possible when the key manager is the SaaS
				// variant.
				if (teamContainer.getKeyManager() instanceof SaaSTeamKeyManager) {
					saasTeamManager = (SaaSTeamKeyManager) teamContainer.getKeyManager();
				}
				List<TeamID> toAdd = new ArrayList<TeamID>();
				for (String nextTeam : myTeams) {
					// Teams already seen reuse their cached TeamID. Whether a team gets a "Manage
					// Team Members" action is therefore decided the first time the team appears.
					TeamID teamID = teams.get(nextTeam);
					if (teamID == null) {
						teamID = new TeamID(nextTeam);

						if (saasTeamManager != null) {
							SaaSTeam saasTeam = saasTeamManager.getSaaSTeam(teamID);
							if (saasTeam.actions != null && saasTeam.actions.containsKey("manage_members")) {
								IStyledTreeAction[] teamActions = new IStyledTreeAction[] {
										OpenURLAction.create(saasTeam.actions.get("manage_members"),
												"Manage Team Members", "people") };
								teamID = new TeamIDWithActions(nextTeam, teamActions);
							}
						}

						teams.put(nextTeam, teamID);
					}
					toAdd.add(teamID);
				}
				// Teams are ordered by display name, ignoring case, rather than by id.
				Collections.sort(toAdd, (t1, t2) -> {
					String t1Name = teamContainer.getKeyManager().getTeamName(t1);
					String t2Name = teamContainer.getKeyManager().getTeamName(t2);
					return t1Name.compareToIgnoreCase(t2Name);
				});
				children.addAll(toAdd);
			}
			// On premises there is always a join/create entry. Otherwise "Recheck Access" appears
			// only when no team is active or some team has expired.
			if (TeamContainer.isOnPremises()) {
				children.add(TeamNodes.JOIN_CREATE_TEAM);
			} else {
				if (!teamContainer.getManager().hasActiveTeams() || teamContainer.getManager().hasExpiredTeam()) {
					children.add(TeamNodes.RECHECK_ACCESS);
				}
			}
			return children.toArray();
		}

		if (parentElement == TeamNodes.AVAILABLE_SESSIONS) {
			// Sessions are listed only if the user has teams and a tracker exists; otherwise the
			// no-team leaf is shown. Sessions are sorted by user name, ignoring case.
			if (!myTeams.isEmpty() && teamStateTracker != null) {

				Map<String, TeamIDE> availableSessions = teamStateTracker.getAvailableSessions();
				if (availableSessions == null || availableSessions.isEmpty()) {
					return new Object[] { TeamNodes.NO_SESSIONS_LEAF };
				} else {
					List<TeamIDE> values = new ArrayList<TeamIDE>(availableSessions.values());
					Collections.sort(values, (ide1, ide2) -> {
						return ide1.userName.compareToIgnoreCase(ide2.userName);
					});
					return values.toArray();
				}
			} else {
				return new Object[] { TeamNodes.NO_TEAM_LEAF };
			}
		}

		if (parentElement instanceof TeamID) {
			TeamID parentTeam = (TeamID) parentElement;
			// Returning null here gives the team node no children, both without a tracker and when
			// nobody is online.
			if (teamStateTracker == null) {
				return null;
			}

			List<TeamOnlineUser> usersForThisTeam = teamStateTracker.getOnlineUsersForTeam(parentTeam);
			if (usersForThisTeam == null || usersForThisTeam.isEmpty()) {
				return null;
			}

			// The tracker's list is copied before sorting, so the list the tracker returned is not
			// reordered.
			List<TeamOnlineUser> inThisTeam = new ArrayList<TeamOnlineUser>();
			inThisTeam.addAll(usersForThisTeam);
			// Ourselves first, then by user name ignoring case. Users with equal names are ordered
			// by their first system id.
			Collections.sort(inThisTeam, (u1, u2) -> {
				if (teamContainer.getManager().isUs(u1)) {
					return -1;
				}
				if (teamContainer.getManager().isUs(u2)) {
					return 1;
				}
				if (u1.userName.compareToIgnoreCase(u2.userName) < 0) {
					return -1;
				}
				if (u1.userName.compareToIgnoreCase(u2.userName) > 0) {
					return 1;
				}
				return u1.systemIds.get(0).compareTo(u2.systemIds.get(0));
			});

			if (inThisTeam != null) {
				return inThisTeam.toArray();
			}
		}

		return null;
	}

	/**
	 * Only fixed TeamNodes know their parent; data elements report null.
	 */
	public Object getParent(Object element) {
		if (element instanceof TeamNodes.Node) {
			return ((TeamNodes.Node) element).parent;
		}
		return null;
	}

	/**
	 * True for the three containers and for any TeamID that is not a TeamClient. getChildren may
	 * still return null for such a team when no one is online.
	 */
	public boolean hasChildren(Object element) {
		if (element == TeamNodes.THIS_IDE) {
			return true;
		}
		if (element == TeamNodes.TEAMS) {
			return true;
		}
		if (element == TeamNodes.AVAILABLE_SESSIONS) {
			return true;
		}

		if (element instanceof TeamID && !(element instanceof TeamClient)) {
			return true;
		}
		return false;
	}

	/**
	 * Discards the whole tree and rebuilds it from getElements, so node objects are not kept
	 * between rebuilds.
	 */
	public void rebuildTree() {
		root.removeAllChildren();

		for(Object next : getElements()) {
			DefaultMutableTreeNode topLevel = new DefaultMutableTreeNode(next);
			addChildren(topLevel);
			root.add(topLevel);
		}
	}

	/**
	 * Recursion ends wherever getChildren returns null, which happens for alerts, online users and
	 * the leaf nodes.
	 */
	private void addChildren(DefaultMutableTreeNode parentNode) {
		Object[] children = getChildren(parentNode.getUserObject());
		if (children == null) {
			return;
		}
		for (Object next : children) {
			DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(next);
			// Session IDEs are added as leaves without asking getChildren for their children.
			if (!(childNode.getUserObject() instanceof TeamIDE)) {
				addChildren(childNode);
			}
			parentNode.add(childNode);
		}
	}
}
