/*
 * Keeps a snapshot of online team state, rebuilt from the service list the service manager
 * reports. The constructor waits for the first list, then registers for changes and starts
 * licensing with the user or system ID. Each servicesChanged call regroups services into per-team
 * user lists, participant IDs and sessions other clients are hosting, then notifies the manager.
 * Clients are merged into one user when they share a user ID or a system ID.
 */
package com.privavik.codetogether.ui.teams.services;

import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.settings.TeamSettings;
import com.privavik.codetogether.ui.teams.model.TeamClient;
import com.privavik.codetogether.ui.teams.model.TeamID;
import com.privavik.codetogether.ui.teams.model.TeamIDE;
import com.privavik.codetogether.ui.teams.model.TeamOnlineUser;
import com.privavik.codetogether.ui.teams.model.TeamService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tracks changes to global team state and notifies TeamManager when managed
 * groups change
 */

public class TeamStateTracker implements TeamServiceListener{
	private final TeamContainer teamContainer;
	private List<TeamService> allServices;
	private Map<String, TeamIDE> availableSessions = new HashMap<>();
	/**
	 * Keyed by team ID; one TeamOnlineUser object can appear in several teams' lists because the
	 * lookup maps in servicesChanged span all teams.
	 */
	private Map<String,List<TeamOnlineUser>> onlineUsers = new HashMap<>();	
	private Set<String> teamParticipants = new HashSet<>();
	private Set<String> teamBrowserParticipants = new HashSet<>();

	public TeamStateTracker(TeamServiceManager serviceManager, TeamContainer teamContainer) {
		this.teamContainer = teamContainer;
		
		// Until this callback runs, allServices is null and no change listener is registered.
		serviceManager.getServices().thenAccept( services -> {
			allServices = services;
			serviceManager.addServicesChangedListener(this);
			serviceManager.processLicensing(getUserIDOrSystemID());
		});
	}

	@Override
	public void servicesChanged(List<TeamService> teamServices) {
		this.allServices = teamServices;

		// availableSessions gets a new map, so a map returned earlier by getAvailableSessions
		// keeps its old entries; the other collections are cleared in place.
		availableSessions = new HashMap<>();
		onlineUsers.clear();
		teamParticipants.clear();
		
		String clientID = teamContainer.getManager().getMyClientId();
		
		// These lookups live for one rebuild only and cover every team, so clients of one person
		// on different teams share a user object.
		Map<String, TeamOnlineUser> systemIdToUser = new HashMap<>();
		Map<String, TeamOnlineUser> userIdToUser = new HashMap<>();
		allServices.forEach( service -> {
			List<TeamOnlineUser> teamUsers = onlineUsers.get(service.teamId);
			if (teamUsers == null) {
				teamUsers = new ArrayList<>();
				onlineUsers.put(service.teamId, teamUsers);
			}
			teamParticipants.add(service.clientId);
			// Our own client is never offered as a session, and only IDEs whose availability is
			// hosting are added.
			if (service instanceof TeamIDE && !service.clientId.equals(clientID)) {
				if ( ((TeamIDE)service).availability == TeamIDE.TeamIDEAvailability.hosting ) {
					availableSessions.put(service.clientId, (TeamIDE) service);
				}
			}

			TeamOnlineUser user = null;
			if (service.userId != null) {
				user = userIdToUser.get(service.userId);
			}
			// Falls back to the system ID. Example: an anonymous client on system S and a later
			// client with user ID U on S merge, and the user adopts U.
			if (user == null) {
				user = systemIdToUser.get(service.systemId);
				if (user !=  null && service.userId != null) {
					// we have a new user ID to keep track of
					userIdToUser.put(service.userId, user);
					user.userId = service.userId; 
				}
			}
			if (user == null) {
				user = new TeamOnlineUser();
				user.systemIds = new ArrayList<>(2);
				user.userId = service.userId;
				user.userName = service.userName;
				
				user.clients = new ArrayList<>();
				user.clients.add(service);
				teamUsers.add(user);
				if (service.userId != null) {
					userIdToUser.put(service.userId, user);
				}
			}
			else {
				synchronized(user.clients) {
					user.clients.add(service);
					TeamOnlineUser fUser = user;
					// Compared by identity so a user already added to this team's list is not
					// added twice.
					if (! teamUsers.stream().anyMatch( candidate -> candidate == fUser)) {
						teamUsers.add(user);
					}
				}
			}
			// Recording the system ID lets later clients from the same machine merge into this
			// user.
			if (! user.systemIds.contains(service.systemId)) {
				user.systemIds.add(service.systemId);
				systemIdToUser.put(service.systemId, user);
			}
		});
		this.onlineUsers.values().forEach(teamUsers -> {
			teamUsers.forEach( user -> {
				synchronized(user.clients) {
					if (user.clients.size() > 1) {
						// order clients by system ID, then client ID; the first one supplies the name
						user.clients.sort( (a,b) -> {
							if (a.systemId.compareTo(b.systemId) < 0) {
								return -1;
							}
							if (a.systemId.compareTo(b.systemId) > 0) {
								return 1;
							}
							// same system, order by client ID
							if (a.clientId.compareTo(b.clientId) < 0) {
								return -1;
							}
							return 1;
						});
					}
					// Every user is created with one client, so the list is never empty. With
					// system IDs "a" and "b", the name comes from the client on "a".
					TeamClient firstClient = user.clients.get(0);
					user.userName = firstClient.userName;
				}
			});
		});
		
		this.teamContainer.getManager().notifyTeamStateChanged();
	}

	public boolean isTeamMember(String clientOrParticipantID) {
		return teamParticipants.contains(clientOrParticipantID) || teamBrowserParticipants.contains(clientOrParticipantID);
	}

	public Collection<TeamClient> getMyOtherClients() {
		HashMap<String,TeamClient> result = new HashMap<>();

		String clientID = teamContainer.getManager().getMyClientId();
		String userID = getUserID();
		String systemID = TeamSettings.getInstance().getSystemID();
		
		onlineUsers.values().forEach( usersForTeam -> {
			usersForTeam.forEach(clientsForUser -> {
				synchronized(clientsForUser.clients) {
					clientsForUser.clients.forEach(client-> {
						// Excludes this client and keeps those with our user ID or, failing that,
						// our system ID; keying by client ID collapses duplicates across teams.
						if (! clientID.equals(client.clientId)) {
							if (userID != null && userID.equals(client.userId)) {
								result.put(client.clientId, client);
							} else if (systemID.equals(client.systemId)) {
								result.put(client.clientId, client);
							}
						}
					});
				}
			});
		});
		
		return result.values();
	}

	/**
	 * User ID for teams	
	 * @return SaaS or SSO user ID, or null
	 */
	public String getUserID() {
		String saasUser = AuthenticationService.getInstance().getSaaSUserId();
		// The SaaS ID is used only off-premises; otherwise the SSO user ID is used if signed on.
		if (saasUser != null && ! TeamContainer.isOnPremises()) {
			return saasUser;
		}
		if (SSODataManager.getInstance().isSignedOn()) {
			SSODataManager.AuthData authData = SSODataManager.getInstance().getAuthData();
			return authData.userId;
		}
		return null;
	}

	/**
	 * User ID if signed in or system ID if anonymous.
	 * Always match this form when identifying clients for licensing.
	 */
	public String getUserIDOrSystemID() {
		String userID = getUserID();
		return (userID == null) ? TeamSettings.getInstance().getSystemID() : userID;
	}

	public Map<String,List<TeamOnlineUser>> getOnlineUsers() {
		return this.onlineUsers;
	}

	public List<TeamOnlineUser> getOnlineUsersForTeam(TeamID teamID) {
		// Null for a team that had no services in the last rebuild.
		return this.onlineUsers.get(teamID.teamId);
	}

	public List<TeamService> getAllServices() {
		return allServices;
	}

	/**
	 * All sessions available to join
	 */
	public Map<String, TeamIDE> getAvailableSessions() {
		return availableSessions;
	}

	public TeamOnlineUser getOnlineUserFor(String systemId) {
		for (List<TeamOnlineUser> users : this.onlineUsers.values()) {
			for (TeamOnlineUser user : users) {
				// The first match wins, and the order of teams follows HashMap iteration.
				if (user.systemIds.contains(systemId))
					return user;
			}
		}
		return null;
	}
	/**
	 * The live set, read by isTeamMember; nothing in this class adds to it.
	 */
	public Set<String> getTeamBrowserParticipants() {
		return teamBrowserParticipants;
	}
}
