/*
 * Supplies labels, actions and a two-level node tree for a presence panel covering the session,
 * virtual cursors (rooms), terminals, shared servers and recently modified files. rebuildTree
 * fills a Swing DefaultMutableTreeNode root, taking top-level nodes from getElements and their
 * children from getChildren. getLabel and getActionSet then map each node object to a
 * StyledTreeLabel or action set, matching PresenceViewNodes constants by identity and data objects
 * by type. Live data comes from an IPresenceTreeResolver given through setResolver, and
 * getRootElement must create the root before rebuildTree runs. Session, room and port labels and
 * the participant map are cached, so clearCaches or clearRoom must run when that data changes.
 */
package com.privavik.codetogether.ui.window;

import static com.privavik.codetogether.ui.window.PresenceViewNodes.*;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.alerts.license.CodeTogetherLicenseService;
import com.privavik.codetogether.apis.structs.EditLocation;
import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.apis.structs.Room;
import com.privavik.codetogether.apis.structs.TerminalContext;
import com.privavik.codetogether.ports.PortDetail;
import com.privavik.codetogether.ui.teams.services.AlertMessage;
import com.privavik.codetogether.ui.tree.IStyledTreeAction;
import com.privavik.codetogether.ui.tree.IStyledTreeProvider;
import com.privavik.codetogether.ui.tree.StyledTreeActionSets.StyledTreeActionSet;
import com.privavik.codetogether.ui.tree.StyledTreeManager;
import com.privavik.eclipse.lsp4j.jsonrpc.messages.Either;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.tree.DefaultMutableTreeNode;

public class PresenceViewProvider implements IStyledTreeProvider {

	/**
	 * Fixed labels returned as the same instance on every call for nodes whose text never depends
	 * on session state.
	 */
	public static final StyledTreeLabel roomsElement = new StyledTreeLabel("Virtual Cursors", "", true);
	public static final StyledTreeLabel newRoomElement = new StyledTreeLabel("add-outline", "", "Go to your own cursor", false);
	public static final StyledTreeLabel modifiedElement = new StyledTreeLabel("Recently Modified", "", true);
	
	public static final StyledTreeLabel inviteElement = new StyledTreeLabel("user-plus-solid", "", "Invite others", false);
	public static final StyledTreeLabel tryLocallyElement = new StyledTreeLabel("chrome-brands", "", "Try in local browser", false);
	public static final StyledTreeLabel stopSessionElement = new StyledTreeLabel("close2", "", "Stop sharing", false);
	public static final StyledTreeLabel leaveSessionElement = new StyledTreeLabel("close2", "", "Leave session", false);
	
	public static final StyledTreeLabel noFilesElement = new StyledTreeLabel("", "No changes", false);
	
	public static final StyledTreeLabel terminalsElement = new StyledTreeLabel("Terminals", "", true);
	
	public static final StyledTreeLabel noTerminalsElement = new StyledTreeLabel("", "No shared terminals", false);
	public static final StyledTreeLabel terminalsDisabledElement = new StyledTreeLabel("", "Terminal support disabled", false);
	
	public static final StyledTreeLabel portsElement = new StyledTreeLabel("Shared Servers", "", true);
	
	public static final StyledTreeLabel noPortsElementHost = new StyledTreeLabel("", "No local servers", false);
	public static final StyledTreeLabel noPortsElementClient = new StyledTreeLabel("", "No remote shared servers", false);

	public static final StyledTreeLabel teamsOnlyElement = new StyledTreeLabel("", "Team members only", false);

	
	/**
	 * Source of all session state; it is null until setResolver runs, and only renderSession
	 * checks for null.
	 */
	private IPresenceTreeResolver resolver;
	/**
	 * Participant map fetched lazily from the resolver on first use and reset to null by
	 * clearCaches so the next read refetches it.
	 */
	private Map<String, Participant> participants;
	
	/**
	 * Besides room ids, this map also holds the follow and force-follow labels under keys prefixed
	 * "followyou-" and "forcefollow-".
	 */
	private Map<String, StyledTreeLabel> roomElements = new HashMap<>();
	private Map<String, StyledTreeLabel> fileElements = new HashMap<>();
	private Map<String, StyledTreeLabel> terminalElements = new HashMap<>();
	/**
	 * Keyed by the composite port identifier built in getLabel, so each share or activity state of
	 * a port gets its own cached label.
	 */
	private Map<String, StyledTreeLabel> portsElements = new HashMap<>();
	/**
	 * Session title label built lazily by getLabel; it is reset by clearCaches because its text
	 * depends on hosting state and participant count.
	 */
	private StyledTreeLabel sessionElement;
	
	private DefaultMutableTreeNode root;
	private StyledTreeManager manager;

	/**
	 * Drops cached participants and labels so the next getLabel and getParticipants calls rebuild
	 * them from the resolver.
	 */
	public void clearCaches() {
		participants = null;
		sessionElement = null;
		roomElements.clear();
		terminalElements.clear();
		portsElements.clear();
	}

	/**
	 * Evicts only the label stored under the room's id; the follow and force-follow labels use
	 * other keys and stay cached.
	 */
	public void clearRoom(Room changed) {
		roomElements.remove(changed.id);
	}

	@Override
	public StyledTreeLabel getLabel(Object element) {
		if (element == PresenceViewNodes.SESSION) {
			if (sessionElement == null) {
				sessionElement = renderSession(); 
			}
			return sessionElement;
		} else if (element == PresenceViewNodes.SESSION_INVITE_LEAF) {
			return inviteElement;
		} else if (element == PresenceViewNodes.SESSION_TRY_LOCALLY_LEAF) {
			return tryLocallyElement;
		} else if (element == PresenceViewNodes.SESSION_TRY_LOCALLY_LEAF) {
			return tryLocallyElement;
		} else if (element == PresenceViewNodes.SESSION_STOP_LEAF) {
			// Not cached, so the text switches between stop and leave whenever hosting state
			// changes.
			if (resolver.isHosting()) {
				return stopSessionElement;
			} else {
				return leaveSessionElement;
			}
		} else if (element == PresenceViewNodes.ROOMS) {
			return roomsElement;
		} else if (element instanceof Room) {
			Room room = (Room) element;
			StyledTreeLabel label = roomElements.get(room.id);
			if (label == null) {
				label = renderRoom(room);
				roomElements.put(room.id, label);
			}
			return label; 
		} else if (element == PresenceViewNodes.ROOMS_NEW_ROOM) {
			return newRoomElement;
		} else if (element == PresenceViewNodes.ROOMS_FOLLOW_OTHER) {
			// getOthers yields a name only when there are exactly two participants, otherwise
			// "Driver" is used; putting the name in the cache key means a different partner gets a
			// fresh label, e.g. partner P gives key "followyou-P" and "Follow P".
			Either<String, Integer> others = getOthers(true);
			String other = others.isLeft() ? others.getLeft() : "Driver";
			String cacheID = "followyou-" + other; 
			StyledTreeLabel label = roomElements.get(cacheID);
			if (label == null) {
				 label = new StyledTreeLabel();
				 label.description = "Follow " + other;
				 label.iconId = "ios-eye-12";
				roomElements.put(cacheID, label);
			}
			return label; 
		} else if (element == PresenceViewNodes.ROOMS_FORCE_FOLLOW) {
			Either<String, Integer> others = getOthers(true);
			// With three or more participants the key is "forcefollow-all" and the text reads
			// "Force all to follow you".
			String other = others.isLeft() ? others.getLeft() : "all";
			String cacheID = "forcefollow-" + other; 
			StyledTreeLabel label = roomElements.get(cacheID);
			if (label == null) {
				 label = new StyledTreeLabel();
				 label.description = "Force " + other + " to follow you";
				 label.iconId = "angle-double-right";
				roomElements.put(cacheID, label);
			}
			return label; 
		} else if (element == PresenceViewNodes.TERMINALS) {
			return terminalsElement;
		} else if (element instanceof TerminalContext) {
			TerminalContext terminal = (TerminalContext) element;
			StyledTreeLabel label = fileElements.get(terminal.id);
			if (label == null) {
				label = renderTerminal(terminal);
				terminalElements.put(terminal.id, label);
			}
			return label; 
		} else if (element == PresenceViewNodes.TERMINALS_NO_TERMINALS) {
			// The empty-terminals placeholder explains whether terminals simply aren't shared or
			// the feature is unavailable.
			if (CodeTogetherCore.isTerminalAvailable()) {
				return noTerminalsElement;
			}else {
				return terminalsDisabledElement;
			}
		} else if (element == PresenceViewNodes.PROCESS_PORTS) {
			return portsElement;
		}else if (element == PresenceViewNodes.NO_PROCESSES_AVAILABLE) {
			// Hosting wins first, then team-based sessions; a SaaS session without a team shows
			// the team-only notice.
			if(resolver.isHosting()) {
				return noPortsElementHost;
			}else if(resolver.isTeamBased()) {
				return noPortsElementClient;
			}else if(resolver.isSaaS()){
				return teamsOnlyElement;
			}else {
				return noPortsElementClient;
			}
		} else if (element == PresenceViewNodes.PROCESS_TEAMS_ONLY) {
			return teamsOnlyElement;
		}
		else if (element instanceof PortDetail) {
			PortDetail portDetail = (PortDetail) element;
			// The key encodes share and manual-open state, e.g. a shared manual open port with
			// identifier "3000" becomes "3000 - shared - active", so a state change misses the
			// cache instead of reusing a stale description.
			String identifier = portDetail.getLabelIdentifier() + 
				(portDetail.isShared() ? " - shared" : " - notshared");
			if(portDetail.isManual() && !portDetail.isOpen()) {
				identifier += " - inactive";
			} else if (portDetail.isManual() && portDetail.isOpen()){
				identifier += " - active";
			} 
			StyledTreeLabel label = portsElements.get(identifier);
			if (label == null) {
				label = renderPortDetail(portDetail);
				portsElements.put(identifier, label);
			}
			return label;
		} else if (element == PresenceViewNodes.MODIFIED) {
			return modifiedElement;
		} else if (element instanceof EditLocation) {
			EditLocation location = (EditLocation) element;
			StyledTreeLabel label = fileElements.get(location.uri);
			if (label == null) {
				label = renderFile(location.uri);
				roomElements.put(location.uri, label);
			}
			return label; 
		} else if (element == PresenceViewNodes.MODIFIED_NO_CHANGES) {
			return noFilesElement;
		}else if (element instanceof AlertMessage) {
			// Alert messages are rendered fresh on each call and never cached.
			return renderAlertMessage((AlertMessage) element);
		}
		return null;
	}

	private StyledTreeLabel renderAlertMessage(AlertMessage element) {
		StyledTreeLabel label = new StyledTreeLabel();
		label.label = element.message;
		label.description = element.scope;
		return label;
	}

	/**
	 * With no resolver the title falls back to "Remote Session" with "Waiting for others";
	 * otherwise the count excludes yourself, e.g. three participants give "w/2 others".
	 */
	private StyledTreeLabel renderSession() {
		StyledTreeLabel label = new StyledTreeLabel();
		if (resolver != null && resolver.isHosting()) {
			label.label = "Hosting";
		} else {
			label.label = "Remote Session";
		}
		int others = resolver != null ? getOtherParticipantCount() : 0;
		if (others == 0) {
			label.description = "Waiting for others";
		} else if (others == 1) {
			label.description = "w/1 other";
		} else {
			label.description = "w/" + others + " others";
		}
		label.title = true;
		return label; 
	}
	
	private StyledTreeLabel renderRoom(Room room) {
		// Followers are the room's non-null participant ids other than the driver, resolved
		// through the participant map; ids missing from the map are dropped, and your own entry is
		// shown as "You".
		String myParticipantID = resolver.getMyParticipantID();
		String driverID = room.driver();
		List<String> followers = Arrays.stream(room.participants)
			.filter(p -> p != null && !p.equals(driverID))
			.map(p -> getParticipants().get(p))
			.filter(Objects::nonNull)
			.map(p -> myParticipantID.equals(p.id) ? "You" : p.name)
			.sorted((n1, n2) -> {
				// "You" always sorts first; the other names follow in natural string order.
				if (n1.equals("You")) 
					return -1;
				
				if (n2.equals("You")) 
					return 1;
				
				return n1.compareTo(n2);
			})		
			.collect(Collectors.toList());
		
		Participant driverPart = getParticipants().get(driverID);
		// Shows "You" when you drive, the driver's name when known, or "Driver" when the id isn't
		// in the participant map.
		String driver = driverID.equals(myParticipantID) ? "You" : 
			(driverPart != null) ? driverPart.name : "Driver";
		StyledTreeLabel label = new StyledTreeLabel();
		label.label = driver;
		// One follower shows that name (e.g. "+You"), two or more show a count ("+2 more"), none
		// shows "(alone)"; the file name or "No file" follows, e.g. "+You - Main.java".
		String others = followers.isEmpty() ? 
				"(alone)" : "+" + (followers.size() == 1 ? followers.iterator().next() : (followers.size() + " more"));
		if (room.containsLocation()) {
			label.description = others + " - " + nameOf(room.location.location);
		} else {
			label.description = others + " - No file";
		}
		// The icon switches to the shared cursor as soon as the room has at least one follower.
		if(followers.size() >= 1) {
				label.iconId = "cursor-shared";
		}else {
			label.iconId = "cursor-personal";
		}
		return label; 
	}
	
	/**
	 * Uses nameOf for the last path segment and falls back to "n/a" when the location has none.
	 */
	private StyledTreeLabel renderFile(String location) {
		String name = nameOf(location);
		if (name == null) {
			name = "n/a";
		}
		StyledTreeLabel label = new StyledTreeLabel();
		label.label = name;
		return label; 
	}
	
	private StyledTreeLabel renderTerminal(TerminalContext terminal) {
		String name = terminal.title;
		if (name == null) {
			name = "n/a";
		}
		StyledTreeLabel label = new StyledTreeLabel();
		label.label = name;
		// "Not shared" applies only when hosting and outranks the permission; a permission other
		// than the two checked leaves the description unset.
		if(resolver.isHosting() && !terminal.shared) {
			label.description = "Not shared";			
		} else if (terminal.permission == TerminalContext.TerminalPermission.READ_ONLY) {
			label.description = "Read-only";
		} else if (terminal.permission == TerminalContext.TerminalPermission.READ_WRITE) {
			label.description = "Team-writable";
		}
		return label; 
	}
	private StyledTreeLabel renderPortDetail(PortDetail portDetail) {
		String name = portDetail.toString();
		if (name == null) {
			name = "n/a";
		}
		StyledTreeLabel label = new StyledTreeLabel();
		label.label = name;
		// Host-side checks run first, in this order: an inactive manual port, then share state; a
		// client sees "Not Connected" for unshared ports, and for shared ports an exposed port of
		// 0 shows "Connecting...", a null exposed port falls back to the local port, and e.g. 8081
		// shows "localhost:8081 Active".
		if(resolver.isHosting() && portDetail.isManual() && !portDetail.isOpen()) {
			label.description = "Inactive";
		}else if(resolver.isHosting() && !portDetail.isShared()) {
			label.description = "Not shared";
		}else if(resolver.isHosting() && portDetail.isShared()) {
			label.description = "Shared";
		}else if(!resolver.isHosting() && !portDetail.isShared()) {
			label.description = "Not Connected";
		}else if(!resolver.isHosting() && portDetail.isShared()) {
			label.description = portDetail.getExposedPort() != null ? 
				(portDetail.getExposedPort() == 0 ? "Connecting..." : "localhost:" + portDetail.getExposedPort() + " Active")
				: "localhost:" + portDetail.getPort() + " Active";
		}
		return label; 
	}

	/**
	 * Returns null for an empty location, a URI without a path, a path without a file name such as
	 * "/", or an unparseable URI, which is logged.
	 */
	private String nameOf(String location) {
		if (location == null || location.length() == 0) {
			return null;
		}
		
		try {
			String path = new URI(location).getPath();
			if (path == null) {
				return null;
			}
			// URI paths for Windows drives look like "/C:/dir/a.txt"; the leading slash is dropped
			// because Paths.get on Windows rejects a colon after it.
			if (path.matches("^/[A-Za-z]:.*")) { //$NON-NLS-1$
				path = path.substring(1);
			}
			Path fileName = Paths.get(path).getFileName();
			if (fileName == null) {
				return null;
			}
			return fileName.toString();
		} catch (URISyntaxException e) {
			CodeTogetherCore.log(e);
		}
		return null;
	}

	@Override
	public void setStyledTreeManager(StyledTreeManager manager) {
		this.manager = manager;
	}
	
	@Override
	public String getTooltip(Object element) {
		return null;
	}

	@Override
	public IStyledTreeAction getOpenAction(Object element) {
		// The default action of the element's set runs on open; elements with no set get no
		// action.
		StyledTreeActionSet actionSet = getActionSet(element);
		return actionSet == null ? null : actionSet.defaultAction;
	}

	@Override
	public IStyledTreeAction[] getActions(Object element) {
		StyledTreeActionSet actionSet = getActionSet(element);
		return actionSet == null ? null : actionSet.actions;
	}
	
	
	/**
	 * Node constants pick their own set from the resolver's actions; other types are chosen here
	 * by type and session state, and null means no actions.
	 */
	public StyledTreeActionSet getActionSet(Object element) {
		if (element instanceof Node) {
			return ((Node) element).actions(resolver.getActions());
		} else if (element instanceof Room) {
			// The local room is recognised by identity with the resolver's room object, not by id.
			if (element == resolver.getMyRoom()) 
				return resolver.getActions().leafYourRoom;
			
			return resolver.getActions().leafOtherRoom;
		} else if (element instanceof EditLocation) {
			return resolver.getActions().leafFile;
		} else if (element instanceof TerminalContext) {
			// Hosts get the full terminal set for shared terminals; clients get it for read-only
			// terminals; otherwise the focus-only set.
			if(resolver.isHosting()) {
				return ((TerminalContext)element).shared ? resolver.getActions().leafTerminal : resolver.getActions().leafTerminalFocus;	
			}else {
				return ((TerminalContext)element).permission == TerminalContext.TerminalPermission.READ_ONLY ? resolver.getActions().leafTerminal : resolver.getActions().leafTerminalFocus;
			}
		} else if (element instanceof PortDetail) {
			// A SaaS session without a team gets the no-teams set before any share state is
			// considered.
			if(!resolver.isTeamBased() && resolver.isSaaS()) {
				return resolver.getActions().leafPortNoTeams;
			}
			if(((PortDetail)element).isShared()) {
				return resolver.getActions().leafStopSharePort;	
			}
			if(resolver.isHosting() && ((PortDetail)element).isManual() && ((PortDetail)element).isOpen()) {
				return resolver.getActions().leafRemoveSharePort;
			}
			if(resolver.isHosting() && ((PortDetail)element).isManual() && !((PortDetail)element).isOpen()) {
					return resolver.getActions().leafRemoveInActivePort;
			}
			return resolver.getActions().leafPort;
		}
		return null;
	}
	
	public void setResolver(IPresenceTreeResolver resolver) {
		this.resolver = resolver;
	}

	@Override
	public DefaultMutableTreeNode getRootElement() {
		// The root is created once and reused, so rebuildTree replaces its children in place.
		if (root == null) {
			root = new DefaultMutableTreeNode("ROOT");
		}
		return root;
	}

	/**
	 * Builds exactly two levels; elements whose getChildren returns null, such as alert messages,
	 * become leaves.
	 */
	public void rebuildTree() {
		root.removeAllChildren();
		for (Object next : getElements()) {
			DefaultMutableTreeNode topLevel = new DefaultMutableTreeNode(next);
			Object[] children = getChildren(next);
			if (children != null) {
				for (Object nextChild : children) {
					topLevel.add(new DefaultMutableTreeNode(nextChild));
				}
			}
			root.add(topLevel);
		}
	}
	
	/**
	 * The five sections always appear in this order; each message found is prepended with
	 * addFirst, so the resolver's license message ends up first, the service alert second, then
	 * SESSION.
	 */
	private Object[] getElements() {
		LinkedList<Object> result = new LinkedList<>();
		result.addAll(Arrays.asList(
			SESSION, 
			ROOMS, 
			TERMINALS,
			PROCESS_PORTS,
			MODIFIED));
		if (CodeTogetherLicenseService.getInstance().getLicenseAlert() != null) {
			result.addFirst(CodeTogetherLicenseService.getInstance().getLicenseAlert());
		}
		if (resolver.getLicenseMessage() != null) {
			result.addFirst(resolver.getLicenseMessage());
		}
		return result.toArray(new Object[result.size()]);
	}

	private Object[] getChildren(Object parentElement) {
		if (parentElement == SESSION) {
			LinkedList<Object> result = new LinkedList<>();
			// The try-in-browser leaf is offered only to a host who is still alone, i.e. at most
			// one participant.
			if(resolver.isHosting() && resolver.getParticipants().size() <= 1) {		
				result.addAll(Arrays.asList(
					SESSION_INVITE_LEAF,
					SESSION_TRY_LOCALLY_LEAF,
					SESSION_STOP_LEAF));
			}else {
			result.addAll(Arrays.asList(
			SESSION_INVITE_LEAF,
				SESSION_STOP_LEAF));
			}
			return result.toArray(new Object[result.size()]);
		} else if (parentElement == ROOMS) {
			List<Room> rooms = resolver.getRooms();
			Room myRoom = resolver.getMyRoom();
			// Capacity leaves room for up to three action nodes after the rooms.
			List<Object> children = new ArrayList<>(rooms.size() + 3);

			children.addAll(rooms);
			
			// No room at all counts as driving, as does being the driver of your own room.
			boolean isDriving = myRoom == null || myRoom.driver().equals(resolver.getMyParticipantID());
			
			// Force-follow needs permission to go alone, a reason to gather others (not driving,
			// or more than one room), and either the "host" participant id or at most four
			// participants.
			boolean showForce = resolver.canGoAlone() && 
					(!isDriving || rooms.size() > 1) &&
					("host".equals(resolver.getMyParticipantID()) || resolver.getParticipants().size() <= 4);
				
			if (showForce) {
				// Placed at index 1 so it sits right after the first room entry.
				children.add(1, ROOMS_FORCE_FOLLOW);
			}
			
			// Follow is offered only with exactly two rooms and exactly one other participant.
			boolean showFollow = rooms.size() == 2 && getOtherParticipantCount() == 1; 
			
			if (showFollow) {
				children.add(ROOMS_FOLLOW_OTHER);
			}
			
			// A new-room entry appears when you have no room, or when you may go alone and your
			// room has other members.
			boolean showNewRoom = (myRoom == null) || (resolver.canGoAlone() && myRoom.participants.length > 1);
			
			if (showNewRoom) {
				children.add(ROOMS_NEW_ROOM);
			}
			return children.toArray();
		} else if (parentElement == TERMINALS) {
			List<TerminalContext> terminals = resolver.getTerminals();
			// Empty lists are replaced by a single placeholder node so the section never renders
			// empty.
			if (terminals.isEmpty()) {
				return new Object[] {TERMINALS_NO_TERMINALS};
			}
			return terminals.toArray();
		} else if (parentElement == MODIFIED) {
			List<EditLocation> modified = resolver.getModifiedFiles();
			// A null list of modified files is treated like an empty one.
			if (modified == null || modified.isEmpty()) {
				return new Object[] {MODIFIED_NO_CHANGES};
			}
			return modified.toArray();
		} else if (parentElement == PROCESS_PORTS) {
			List<PortDetail> ports = resolver.getActiveProcesses();
			if(ports.isEmpty()) {
				// Same priority as the placeholder label: a SaaS session without a team sees the
				// team-only notice.
				if(resolver.isSaaS() && !resolver.isTeamBased()){
					return new Object[] {PROCESS_TEAMS_ONLY};
				}else {
					return new Object[] {NO_PROCESSES_AVAILABLE};
				}
			}
			return ports.toArray();
		}		
		return null;
	}
	
	/**
	 * Filled once from the resolver and reused until clearCaches resets it.
	 */
	public Map<String, Participant> getParticipants() {
		if (participants == null) {
			participants = resolver.getParticipants();
		}
		return participants;
	}
	
	/**
	 * The map includes yourself, so one entry yields 0 others.
	 */
	public int getOtherParticipantCount() {
		return getParticipants().size() - 1;
	}

	/**
	 * Exactly two participants yields the other one's id, or name when resolveIDToName is set, as
	 * the left value; any other size yields the count of others as the right value, e.g. four
	 * participants give 3.
	 */
	public Either<String, Integer> getOthers(boolean resolveIDToName){
		if (participants == null) {
			participants = resolver.getParticipants();
		}
		if (participants.size() == 2) {
			// Copies the key set before removing your id so the cached map is not changed.
			Set<String> others = new HashSet<>(participants.keySet());
			others.remove(resolver.getMyParticipantID());
			String otherID = others.iterator().next();
			if(!resolveIDToName) {
				return Either.forLeft(otherID);
			}
			String otherName = participants.get(otherID).name;
			return Either.forLeft(otherName);
		} else {
			return Either.forRight(participants.size() - 1);
		}
	}
	public Participant getParticipant(String participantID) {
		return getParticipants().get(participantID);
	}

	/**
	 * Unknown ids are shown as "?" rather than null.
	 */
	public String getParticipantName(String participantID) {
		Participant match = getParticipants().get(participantID);
		return match != null ? match.name : "?";
	}
}
