/*
 * Keeps one IntelliJ project present in its teams: it builds a TeamIDE record for each team this
 * IDE belongs to, keeps a websocket TeamConnection to the teams backend, and publishes each
 * record's availability (connected, hosting or participant) through that connection's service
 * manager. Connecting starts in initConnection, which schedules work through BackoffManager. On
 * SaaS it first looks up the user's teams, then resolves the websocket URL in getTeamsURL, and
 * createActiveConnection subscribes to the teams and registers every record; an unexpected close
 * triggers backoff and another attempt. Requesting, joining and inviting to sessions all first
 * exchange public keys in authorizeCommunication, and outstandingRequestSince blocks overlapping
 * requests for 60 seconds. Shared state (activeConnection, connecting, myTeamIDEs, teams,
 * expiredTeamIDEs, alerts, invitedUsers) is reset together by disconnectAndResetState, and status
 * changes reach TeamConnectionListener instances.
 */
package com.privavik.codetogether.ui.teams.services;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.IPresenceService;
import com.privavik.codetogether.apis.structs.JoinCursorMode;
import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.comms.BackendConnection;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.idetoide.apis.IClBackendConnection;
import com.privavik.codetogether.idetoide.apis.IClPresenceService;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.idetoide.ui.ClIDEClientService;
import com.privavik.codetogether.idetoide.ui.ClJoining;
import com.privavik.codetogether.idetoide.ui.action.JoinSessionAction;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.AuthenticationService.RecheckAccessHandle;
import com.privavik.codetogether.ui.IAuthenticationListener;
import com.privavik.codetogether.ui.IDEClientService.IDEClientStatus;
import com.privavik.codetogether.ui.IIDEClientListener;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.codetogether.ui.settings.TeamSettings;
import com.privavik.codetogether.ui.teams.comms.TeamConnection;
import com.privavik.codetogether.ui.teams.model.SessionAccessDetails;
import com.privavik.codetogether.ui.teams.model.TeamAuthorizationRequest;
import com.privavik.codetogether.ui.teams.model.TeamClient;
import com.privavik.codetogether.ui.teams.model.TeamClient.TeamClientType;
import com.privavik.codetogether.ui.teams.model.TeamID;
import com.privavik.codetogether.ui.teams.model.TeamIDE;
import com.privavik.codetogether.ui.teams.model.TeamIDE.TeamIDEAvailability;
import com.privavik.codetogether.ui.teams.model.TeamIDE.TeamIDEType;
import com.privavik.codetogether.ui.teams.model.TeamMyDataChanged;
import com.privavik.codetogether.ui.teams.model.TeamOnlineUser;
import com.privavik.codetogether.ui.teams.model.TeamSessionDetails;
import com.privavik.codetogether.ui.teams.views.CreateTeamConfirmationDialog;
import com.privavik.codetogether.ui.teams.views.InviteToSessionDialog;
import com.privavik.codetogether.ui.teams.views.JoinCreateTeamDialog;
import com.privavik.codetogether.ui.teams.views.JoinCreateTeamDialog.FieldType;
import com.privavik.codetogether.ui.tree.IStyledTreeAction;
import com.privavik.codetogether.ui.tree.OpenURLAction;
import com.privavik.codetogether.util.CodeTogetherNotifier;
import com.privavik.codetogether.util.CodeTogetherURLService;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.Exceptions;
import com.privavik.codetogether.util.IntelliJVersion;
import com.privavik.codetogether.util.RandomString;
import com.privavik.codetogether.util.TeamCodeService;
import com.privavik.codetogether.util.TeamCodeService.TeamCode;
import com.privavik.codetogether.util.UIUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.intellij.notification.Notification;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.wm.WindowManager;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.naming.directory.InvalidAttributesException;
import javax.swing.JOptionPane;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Implements IIDEClientListener so stateChanged hears when this project's hosted session connects
 * or disconnects, and ProjectManagerListener so the manager goes offline and detaches its
 * listeners when its project closes.
 */
public class TeamManager implements IIDEClientListener, ProjectManagerListener {

	
	/**
	 * Every host or participant session lookup in this class is keyed by this project.
	 */
	private final Project project;
	/**
	 * Current websocket connection, or null. createActiveConnection replaces it, and it is set
	 * back to null by an unexpected close, by disconnectAndResetState and by addOnPremisesTeam's
	 * reconnect.
	 */
	private TeamConnection activeConnection;
	/**
	 * Written into every TeamIDE record. When the project is already a remote participant, the
	 * participant id is reused, so isAvailableUserForMySession can match team clients against
	 * session participants by id.
	 */
	private final String clientId;
	/**
	 * One record per team this IDE belongs to. loadConfiguration replaces the list, createTeamIDE
	 * appends to it, and the SaaS branch of disconnectAndResetState clears it.
	 */
	private List<TeamIDE> myTeamIDEs = new ArrayList<TeamIDE>();	
	/**
	 * SaaS team ids whose status is not "active". A non-empty list keeps isEnabled true and makes
	 * getStatus report expired while no connection is open.
	 */
	private List<String> expiredTeamIDEs = new ArrayList<String>();
	
	
	/**
	 * Completed the first time a connection finishes subscribing and registering. Later
	 * reconnections complete the same already-done future, so onReady callers wait only once.
	 */
	private CompletableFuture<Void> ready = new CompletableFuture<Void>();
	
	
	/**
	 * Receives status changes. Entries are never deduplicated, so a listener added twice is
	 * notified twice.
	 */
	private List<TeamConnectionListener> listeners = new ArrayList<TeamManager.TeamConnectionListener>();
	
	//the local connection state. Only access thought the stateChanged method is valid as we monitor local IDE updates
	private IDEClientStatus localStatus;
	
	/**
	 * Team ids taken from the key manager. addOnPremisesTeam and leaveTeam change this set in
	 * place, and initializeSaaSTeams swaps it for the key manager's new set.
	 */
	private Set<String> teams;
	
	public static interface ITeamStateListener {
		public void teamStateChanged();
	}
	
	/**
	 * offline is reported for on-premises installs and offlineSass otherwise (see
	 * fireOfflineStatus). expired is fired when a SaaS lookup finds teams but none is active.
	 */
	public static enum TeamConnectionStatus {
		connecting,
		connected, 
		ssoLoginRequired, 
		networkIssue,
		offline,
		offlineSass, expired
	}
	
	/**
	 * Called from whichever thread completes the relevant future, so listeners must not assume the
	 * UI thread.
	 */
	public static interface TeamConnectionListener {
		public void connectionStatusChanged(TeamConnectionStatus status);
	}
	
	// hosting, participant or ready to host or participant
	private ClIDEClientService.ClIDEParticipantStatus participantStatus;
	
	private List<ITeamStateListener> teamStateListeners = new ArrayList<TeamManager.ITeamStateListener>();
	/**
	 * Set when a connection closes without an explicit disconnect. While no connection is open,
	 * getStatus reports networkIssue instead of connecting; a reset clears it.
	 */
	private boolean reconnecting = false;
	/**
	 * Created once a connection's connect future completes and kept afterwards. While it is still
	 * null, isEnabledAndConnected is false, and the methods that dereference it assume a
	 * connection has already been made.
	 */
	private TeamStateTracker teamStateTracker;

	/**
	 * User ids and system ids with an invite in flight. isInvitedUser uses them to skip
	 * duplicates. Entries are removed once the invite response arrives or authorization fails, and
	 * the set is cleared when hosting ends.
	 */
	private Set<String> invitedUsers = new HashSet<String>();
	
	/**
	 * Each alert carries a scope: a team name, or "On-Premises" for the connection's own message.
	 * Adding an alert first removes any alert with the same scope, so there is at most one per
	 * scope.
	 */
	private List<AlertMessage> alerts = new ArrayList<AlertMessage>();
	
	private boolean offline = false;
	
	private final TeamContainer teamContainer;

	/**
	 * Pending SaaS team lookup. It is cancelled when a reset or a new lookup starts, and set back
	 * to null when its result arrives.
	 */
	private AuthenticationService.SaaSTeamsRequest teamsLookup;

	/**
	 * Non-null while the invite dialog is open. inviteTeamMembers refuses to open a second dialog
	 * until this is cleared.
	 */
	private CompletableFuture<Boolean> inviteDialogFuture;

	/**
	 * Non-null while the join/create team dialog, or its confirmation dialog, is open.
	 * joinCreateTeam uses it to ignore repeated calls.
	 */
	private CompletableFuture<Boolean> joinCreateTeamDialogFuture;

	/**
	 * Maps a team id to the "renew" action URL that the SaaS lookup reported for it. Rebuilt on
	 * each lookup.
	 */
	private Map<String, String> expiredRenewURIs = new HashMap<String, String>();

	/**
	 * ASCII form of the URL the current connection reached, set once connecting completes and
	 * cleared by disconnect. addOnPremisesTeam compares a freshly computed URL against it to
	 * decide whether to reconnect.
	 */
	private String currentURI;

	
	/**
	 * clientId must be fixed before loadConfiguration, because each TeamIDE record copies it. The
	 * settings, team-settings, authentication and project listeners are registered only after the
	 * records exist.
	 */
	public TeamManager(TeamContainer teamContainer) {
		this.teamContainer = teamContainer;
		this.project = teamContainer.getProject();
		Optional<ClSession> clSession = ClSessionManager.getInstance().getFor(project);
		if (clSession.isPresent()) {
			this.clientId = clSession.get().getParticipant().id;
		} else {
			// No participant session exists, so a random 16-character id is generated for this
			// manager's lifetime.
			this.clientId = new RandomString(16).nextString();
		}
		loadConfiguration();
		initClientListener();
		
		// A change to the backend URL or to the SSL trust preference resets backoff and the cached
		// service URL and rebuilds the connection. It reconnects only if the user had not gone
		// offline.
		SettingsService.getInstance().addSettingsListener( (pref) -> {
			if ((pref.equals("codetogether.backend.url"))
				|| (pref.equals("codetogether.trust.all.ssl"))) {
				BackoffManager.resetBackoff();
				boolean goOnline = ! offline;
				CodeTogetherURLService.reset();
				resetTeamConnection(goOnline);
			}
		});

		// A username change is copied onto every record and re-registered so peers see the new
		// name. Only changes made locally are also pushed to my other clients; changes that arrive
		// from elsewhere are applied but not sent on.
		TeamSettings.getInstance().addTeamSettingsListener( (key, newUsername, localEvent) -> {
			TeamServiceManager serviceManager = this.activeConnection == null ? null : this.activeConnection.getServiceManager();
			if ("username".equals(key) && myTeamIDEs != null) {
				myTeamIDEs.forEach((ide) -> {
					ide.userName = newUsername;
					if (serviceManager != null){
						serviceManager.registerService(ide);
					}
				});
				
				if (localEvent) {
					TeamMyDataChanged changed = new TeamMyDataChanged();
					changed.newName = newUsername;
					notifyMyDataChanged(changed, false);
				}
			}
		});
		
		AuthenticationService.getInstance().addListener(authenticationListener);
		ProjectManager.getInstance().addProjectManagerListener(project, this);
	}
	
	@Override
	public void projectClosing(@NotNull Project project) {
		// The listener is registered for this project alone, but the check still ignores close
		// events for any other project.
		if (project.equals(this.project)) {
			goOffline();
			AuthenticationService.getInstance().removeListener(authenticationListener);
			ProjectManager.getInstance().removeProjectManagerListener(project, this);
		}
	}

	/**
	 * Sends a data change to each of my other team clients for which this IDE has a record with
	 * the same team id. It is sent only when a public key is already known for that client. With
	 * onlySameSystemID set, clients on a different system id are skipped. Without an active
	 * connection and sessions service, nothing is sent.
	 */
	private void notifyMyDataChanged(TeamMyDataChanged changed, boolean onlySameSystemID) {
		if (this.activeConnection == null || this.activeConnection.getSessionsService() == null) {
			return;
		}
		
		TeamKeyManager keyManager = this.teamContainer.getKeyManager();
		for (TeamClient next : teamStateTracker.getMyOtherClients()) {
			Optional<TeamIDE> ideOptional = 
				myTeamIDEs.stream().filter(client -> {
					if (client.teamId == null) {
						return false;
					} else {
						return client.teamId.equals(next.teamId);
					}
				}).findFirst();
			if (ideOptional != null) {
				ideOptional.ifPresent((myIDE)-> {
					if (onlySameSystemID) {
						if (! myIDE.systemId.equals(next.systemId)) {
							return;
						}
					}
					if (keyManager.hasPublicKeyFor(next) && activeConnection != null) {
						this.activeConnection.getSessionsService().notifyMyDataChanged(next, myIDE, changed);
					}					
				});
			}
		}
	}

	/**
	 * Explicit disconnect. Clearing currentURI makes addOnPremisesTeam skip its reconnect
	 * comparison until a new connection completes.
	 */
	public void disconnect() {
		if (activeConnection == null) {
			return;
		}
		activeConnection.disconnect();
		currentURI = null;
	}
	public void resetTeamConnection(boolean reconnectNow) {
		this.resetTeamConnection(reconnectNow, null);
	}
	/**
	 * Tears down the connection and all team state, resets the key manager and backoff, cancels
	 * any pending SaaS lookup, and rebuilds the records from the key manager. Only when
	 * reconnectNow is set are the offline and reconnecting flags cleared and a connection attempt
	 * started. The recheck handle is passed on so the SaaS lookup can fill it in.
	 */
	public void resetTeamConnection(boolean reconnectNow, RecheckAccessHandle recheckHandle) {
		disconnectAndResetState();
		this.teamContainer.resetKeyManager();
		BackoffManager.resetBackoff();
		if (teamsLookup != null) {
			this.teamsLookup.lookupJob.cancel();
			this.teamsLookup = null;
		}
		loadConfiguration();
		if (reconnectNow) {
			this.reconnecting = false;
			this.offline = false;
			fireOfflineStatus();
			initConnection(recheckHandle);
		}
	}
	
	/**
	 * Replaces the record list, then creates one record per team id known to the key manager. An
	 * exception is logged, which can leave the list with only the records created before the
	 * failure.
	 */
	void loadConfiguration() {
		try {
			myTeamIDEs = new ArrayList<TeamIDE>();
			this.teams = this.teamContainer.getKeyManager().getTeamIDs();
			
			for (String teamId: teams) {
				createTeamIDE(teamId);
			}
		} catch (Exception e) {
			CodeTogetherCore.log(e);
		}
	}

	/**
	 * Builds a record for one team and appends it to myTeamIDEs, so a caller that creates a record
	 * for an id already present gets a duplicate. The user name falls back in this order: the
	 * saved name, then the SaaS name lookup (which can block for up to 10 seconds), then the login
	 * email, then SSO data, and finally "Anonymous".
	 */
	private TeamIDE createTeamIDE(String teamID) {
		TeamIDE myTeamIDE = new TeamIDE();
		myTeamIDE.teamId = teamID;
		myTeamIDE.clientId = clientId;
		myTeamIDE.clientType = TeamClientType.ide;
		myTeamIDE.version = CodeTogetherCore.getVersion();
		myTeamIDE.systemId = TeamSettings.getInstance().getSystemID();
		myTeamIDE.ideType = TeamIDEType.intellij;
		
		myTeamIDE.serviceId = "intellij-client";
		
		//hosting?
		SessionManager.getInstance().getFor(project).ifPresent(session -> {
			if (session.clientService != null && session.clientService.getStatus() == IDEClientStatus.connected) {
				myTeamIDE.availability = TeamIDEAvailability.hosting;
				myTeamIDE.session = new TeamSessionDetails();
				myTeamIDE.session.onlyTeamMembers = false;
				myTeamIDE.session.participantNames = new String[0];
				myTeamIDE.session.startedAt = System.currentTimeMillis();
				myTeamIDE.session.uuid = getUUID();
			} else {
				myTeamIDE.availability = TeamIDEAvailability.connected;
			}
		});
		//participant (has higher priority)
		ClSessionManager.getInstance().getFor(project).ifPresent(session -> {
			myTeamIDE.availability = TeamIDEAvailability.participant;
		});

		myTeamIDE.userName = AuthenticationService.getInstance().getUserName(null);

		String saasUser = AuthenticationService.getInstance().getSaaSUserId();
		// The SaaS user id is used only outside on-premises installs. Otherwise the SSO branch
		// below may supply the id and name.
		if (saasUser != null && (! TeamContainer.isOnPremises())) {
			myTeamIDE.userId = saasUser;
			
			//SSO or Desktop name assignment
			if ((myTeamIDE.userName == null) || (myTeamIDE.userName.length() == 0)) {
				try {
					myTeamIDE.userName = AuthenticationService.getInstance().lookupSaaSUserName(null).get(10, TimeUnit.SECONDS);
				} catch (Exception e) {
					//the user will never see this
				}
				if ((myTeamIDE.userName== null) || (myTeamIDE.userName.length() == 0)) {
					String loggedInWith = AuthenticationService.getInstance().getEmail();
					if(loggedInWith != null) {
						// Takes the text before the first '@' as the name. When '@' is missing, or
						// is the first character (index 0), the whole email is used.
						int loc = loggedInWith.indexOf('@');
						if(loc > 0) {
							myTeamIDE.userName = loggedInWith.substring(0, loc);
						} else {
							myTeamIDE.userName = loggedInWith;
						}				
					}
				}
				// A name found through the fallbacks is saved back, so later records and sessions
				// reuse it without another lookup.
				if ((myTeamIDE.userName != null) && (myTeamIDE.userName.length() > 0)) {
					AuthenticationService.getInstance().setUserName(myTeamIDE.userName);						
				}
			}
		} else if (SSODataManager.getInstance().isSignedOn()) {
			SSODataManager.AuthData authData = SSODataManager.getInstance().getAuthData();
			//if the user has set their name, do not override 
			if ((myTeamIDE.userName== null) || (myTeamIDE.userName.length() == 0)) {
				myTeamIDE.userName = authData.userName;
				AuthenticationService.getInstance().setUserName(authData.userName);
			}
			myTeamIDE.userId = authData.userId;
		}
		
		// The last fallback, so every record has a non-empty name.
		if ((myTeamIDE.userName == null) || (myTeamIDE.userName.length() == 0)) {
			myTeamIDE.userName = "Anonymous";
		}
		
		myTeamIDEs.add(myTeamIDE);
		return myTeamIDE;
	}
	
	private void initClientListener() {
		SessionManager.getInstance().addClientListener(this);
	}

	@Override
	public Project getFor() {
		return project;
	}

	/**
	 * localStatus holds the last status acted on, so repeated notifications with the same status
	 * do nothing. A disconnect is handled at once. Any other event reads the real status from the
	 * host session and switches the records to hosting when connected, or back to connected when
	 * disconnected.
	 */
	@Override
	public void stateChanged(boolean connected) {
		if (! connected) {
			// A disconnect that was already handled falls through to the session check below,
			// which then finds no change.
			if (IDEClientStatus.disconnected != localStatus) {
				localStatus = IDEClientStatus.disconnected;
				updateIDEAvailability(TeamIDEAvailability.connected);
				invitedUsers.clear();
				return;
			}
		}
		SessionManager.getInstance().getFor(project).ifPresent(session -> {
			// Reading the status again here is needed because the boolean alone cannot tell
			// connected from intermediate states, which the default branch ignores.
			if (session.clientService.getStatus() == localStatus) {
				//no change that we can detect asynchronously
				return;
			}
			localStatus = session.clientService.getStatus();
			switch (localStatus) {
			case connected:
				updateIDEAvailability(TeamIDEAvailability.hosting);
				break;
			case disconnected:
				updateIDEAvailability(TeamIDEAvailability.connected);	
				invitedUsers.clear();
				break;
			default:
				break;
			}
		});
	}
	
	public String getUUID() {
		return SessionManager.getInstance().getUUID(project);
	}

	/**
	 * Applies one availability to every record. Hosting gets fresh session details: start time
	 * now, the session uuid, no participants, and not limited to team members. Any other
	 * availability drops the session details. Each record is re-registered so peers see the
	 * change.
	 */
	private void updateIDEAvailability(TeamIDEAvailability availability) {
		this.myTeamIDEs.forEach( (ide) -> {
			ide.availability = availability;
			if (availability == TeamIDEAvailability.hosting) {
				ide.session = new TeamSessionDetails();
				ide.session.onlyTeamMembers = false;
				ide.session.participantNames = new String[0];
				ide.session.startedAt = System.currentTimeMillis();
				ide.session.uuid = getUUID();
			} else {
				ide.session = null;
			}
			if (activeConnection != null) {
				TeamServiceManager serviceManager = activeConnection.getServiceManager();
				if (serviceManager != null) {
					serviceManager.registerService(ide);
				}				
			}
		});
		// light up participant names on session info change
		if (TeamIDEAvailability.hosting == availability) {
			// Once hosting, participant names are pushed now and again on every participant change
			// reported by the presence service.
			SessionManager.getInstance().getFor(project).ifPresent(session -> {
				session.clientService.getService(IPresenceService.class).thenAccept(service -> {
					updateParticipants(service);
					
					service.addParticipantsListener((changed) -> {
						updateParticipants(service);			
					});
				});	
			});
		}
	}

	/**
	 * Publishes the sorted, distinct, non-null participant names on every hosting record. For
	 * example, participants named B, A and B give ["A", "B"]. Errors are logged, and nothing is
	 * sent while there is no connection.
	 */
	private void updateParticipants(IPresenceService service) {
		if (activeConnection == null) {
			return;
		}
		TeamServiceManager serviceManager = activeConnection.getServiceManager();
		Participant[] participants = service.getParticipants();
		if (participants != null) {
			try {
				Set<String> names = Arrays.asList(participants).stream().filter(p -> p.name!=null).map(p -> p.name)
				.collect(Collectors.toCollection(TreeSet::new));
				String[] participantNames = names.toArray(new String[names.size()]);
				this.myTeamIDEs.forEach( (ide) -> {
					if ((ide.availability == TeamIDEAvailability.hosting) && (ide.session != null)) { 
						if ((ide.session.participantNames == null) || (! ide.session.participantNames.equals(participantNames))) {
							ide.session.participantNames = participantNames;
							if (serviceManager != null) {
								serviceManager.registerService(ide);
							}				
						}
					}
				});
			} catch (Exception e) {
				CodeTogetherCore.log(e);
			}
		}
	}
	
	public boolean isEnabled() {
		// On-premises installs count as enabled even with no teams, so the team UI stays available
		// for joining or creating one.
		return !myTeamIDEs.isEmpty() || !expiredTeamIDEs.isEmpty() ||  TeamContainer.isOnPremises();
	}
	
	public boolean hasActiveTeams() {
		return !myTeamIDEs.isEmpty();
	}
	
	public boolean hasExpiredTeam() {
		return !expiredTeamIDEs.isEmpty();
	}
	
	/**
	 * Returns the fixed team-start link unless an expired team exists. In that case it returns the
	 * renew URL of the first expired team, which is null if the lookup gave that team no "renew"
	 * action.
	 */
	public String getCreateOrRenewTeamLink() {
		String link = "https://www.collab.example/gJSN/team/start";
		if (hasExpiredTeam()) {
			link = getRenewURI(expiredTeamIDEs.get(0));	
		}
		return link;
	}
	
	/**
	 * Indicates that this team IDE is connected to one or more teams.
	 * 
	 * @return true if this IDE is connected to one or more teams
	 */
	public boolean isEnabledAndConnected() {
		// Also needs teamStateTracker, which exists only after a connection has completed at least
		// once.
		return isEnabled() && isOnline() && activeConnection != null && teamStateTracker != null;
	}
	
	public boolean isEnabledConnectedAndHasTeams() {
		return isEnabledAndConnected() && hasActiveTeams();
	}

	public Set<String> getMyTeamsIDs() {
		return this.teams;
	}
	
	public boolean isHosting() {
		// True whenever a host session object exists for the project, whether or not its client
		// service is connected.
		return SessionManager.getInstance().getFor(project).isPresent();
	}
	public boolean isAlreadyInSession() {
		return isHosting() || isInRemoteSession();
	}
	
	private boolean isInRemoteSession() {
		return ClSessionManager.getInstance().getFor(project).isPresent();
	}

	/**
	 * Finds the advertised session whose uuid matches the session this project joined as a
	 * participant, and returns the online user on that IDE's system. Returns null while hosting,
	 * when not a participant, or when no advertised session matches.
	 */
	public TeamOnlineUser getRunningSessionHostUser() {
		if (isHosting()) {
			return null;
		}
		Optional<ClSession> clSession = ClSessionManager.getInstance().getFor(project);
		if (! clSession.isPresent()) {
			return null;
		} else {
			ClIDEClientService session = clSession.get().clientService;
			String uuid = session.getUuid();
			for (TeamIDE ide: this.teamStateTracker.getAvailableSessions().values()) {
				if (ide.session != null) {
					if (ide.session.uuid.equals(uuid)) {
						return this.teamStateTracker.getOnlineUserFor(ide.systemId);
					}
				}
			}
			return null;
		}		
	}
	
	/**
	 * Same uuid search as getRunningSessionHostUser, but returns the host's TeamIDE record itself.
	 */
	public TeamIDE getSessionHostIDE() {
		if (isHosting()) {
			return null;
		}
		Optional<ClSession> sessionOpt = ClSessionManager.getInstance().getFor(project);
		if (!sessionOpt.isPresent()) {
			return null;
		} else {
			ClIDEClientService session = sessionOpt.get().clientService;
			String uuid = session.getUuid();
			for (TeamIDE ide: this.teamStateTracker.getAvailableSessions().values()) {
				if (ide.session != null) {
					if (ide.session.uuid.equals(uuid)) {
						return ide;
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * Gathers userA's team ids, then reports whether any of userB's clients is in one of them.
	 * Each clients list is used as its lock while iterated, matching the other code here that
	 * walks these lists. A user with a null or empty client list never shares a team.
	 */
	public boolean hasCommonTeam(TeamOnlineUser userA, TeamOnlineUser userB) {
		if ((userA.clients == null) || (userA.clients.isEmpty())) {
			return false;
		}
		if ((userB.clients == null) || (userB.clients.isEmpty())) {
			return false;
		}
		
		Set<String> teams = new HashSet<String>();
		synchronized (userA.clients) {
			for (TeamClient clientA: userA.clients) {
				teams.add(clientA.teamId);
			}
		}
		synchronized (userB.clients) {
			for (TeamClient clientB: userB.clients) {
				if (teams.contains(clientB.teamId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True if any of the user's clients carries this manager's client id.
	 */
	public boolean isUs(TeamOnlineUser user) {
		if ((user.clients == null) || (user.clients.isEmpty())) {
			return false;
		}
		synchronized (user.clients) {
			for (TeamClient client: user.clients) {
				if (client.clientId.equals(getMyClientId())) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Chooses the backend base URL, where later sources override earlier ones. The default comes
	 * from the private-backend system property or environment flag. The saved backend preference
	 * replaces it; when there is no preference, a non-blank first line of the bundled
	 * onpremises.txt resource does. A set URL environment variable beats all of these. Parse
	 * errors are rethrown unchecked.
	 */
	private URI getBackendURL() {
		try {
			boolean isDirectEdgeServerMode = false;
			boolean privateBackend = "true".equals(System.getProperty("codetogether.private.backend.url", System.getenv("codetogether.private.backend.url")));
			String url =  privateBackend ? "https://private.collab.example" : "https://go.collab.example";
			String urlFromPref = SettingsService.getInstance().getPreference("codetogether.backend.url", null); 
			if (urlFromPref != null) {
				isDirectEdgeServerMode = true;
				url = urlFromPref;
			}
			if (urlFromPref == null) {
		        // When the resource is absent, its stream is null and the reader constructor
		        // throws; the catch treats that as having no file.
		        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream("onpremises.txt")))) {
		            String urlFromFile = reader.readLine();
		            if ((urlFromFile != null) && (urlFromFile.trim().length() > 0)) {
		            	url = urlFromFile;
		            	isDirectEdgeServerMode = true;
		            }
		        } catch (Exception ex) {
		        	//that's fine if it isn't there
		        }
			}
			isDirectEdgeServerMode = System.getenv("codetogether.url") != null;
			url =  System.getenv("codetogether.url") != null ?  System.getenv("codetogether.url") : url;
			return new URI(url);
		} catch (Exception e) {
			Exceptions.sneakyThrow(e);
			return null;
		} 		
	}
	public CompletableFuture<URI> getTeamsURL(Set<String> teamIds) {
		return getTeamsURL(teamIds, false);
	}

	/**
	 * Completes asynchronously with the websocket URL for the teams endpoint, or null when it
	 * cannot be determined. With no management locator, the URL comes from the service URL. With a
	 * locator, the backend is asked by POST for the host and port that serve the given teams; info
	 * is sent as a flag in the request body.
	 */
	public CompletableFuture<URI> getTeamsURL(Set<String> teamIds, boolean info) {
		CompletableFuture<URI> result = new CompletableFuture<URI>();
		
		CodeTogetherURLService.getManagementServiceBaseURL().thenAcceptAsync((locator) -> {
			try {
				String url = CodeTogetherURLService.getURL();
				
				if (locator == null) {
					URI uri = new URI(url);
					// Keeps the host and port and swaps the scheme: https becomes wss and anything
					// else becomes ws, with path /teams. A missing port stays -1, so the scheme's
					// default applies.
					URI wsURL = new URI("https".equals(uri.getScheme()) ? "wss" : "ws", null, uri.getHost(), uri.getPort(), "/teams", null, null);
					result.complete(wsURL);
				} else {
					HttpClientBuilder clientBuilder = HttpClientBuilder.create();
					String locatorURL = locator + "/ct/session/v1/team/connection";
					HttpClientContext httpClientContext = AuthenticationService.setupProxies(clientBuilder, locatorURL);
					CloseableHttpClient apacheHttpClient = clientBuilder.build();
					try {
						try {
						    HttpPost postMethod = new HttpPost(locator + "/ct/session/v1/team/connection");
						    
							JsonObject payload = new JsonObject();
							JsonArray teams = new JsonArray();
							teamIds.forEach(next -> teams.add(next));
							payload.add("teams", teams);
							payload.addProperty("info", info);
							
							// Authenticated users send their bearer token plus a system id header.
							// Anonymous installs identify themselves only by system id in the
							// Authorization header.
							if (AuthenticationService.getInstance().isAuthenticated()) {
								postMethod.addHeader("Authorization", "Bearer " + AuthenticationService.getInstance().getToken());
								postMethod.addHeader("ctsystemid", AuthenticationService.getInstance().getSystemID());
							} else {
								postMethod.addHeader("Authorization", "CTAnon " + AuthenticationService.getInstance().getSystemID());
							}
							postMethod.setEntity(new StringEntity(JsonUtil.toJson(payload)));

						    HttpResponse response = apacheHttpClient.execute(postMethod, httpClientContext);
				
						    int statusCode = response.getStatusLine().getStatusCode();
						    // Any status other than 200 completes with null rather than failing,
						    // so the caller retries with backoff.
						    if (statusCode == 200) {
							    String jsonResponse = EntityUtils.toString(response.getEntity());
								JsonObject responseObject = JsonUtil.fromJson(jsonResponse, JsonObject.class);
								String responsePort = String.valueOf(responseObject.get("port").getAsInt());
								boolean secure = false;
								if (responseObject.has("secure")) {
									secure = responseObject.get("secure").getAsBoolean();
								} else {
									// Without an explicit "secure" field, port 443 means wss and
									// any other port means ws; for example, port 8080 gives ws.
									secure = "443".equals(responsePort);
								}
								URI wsURL = new URI(secure ? "wss" : "ws", null, responseObject.get("host").getAsString(), responseObject.get("port").getAsInt(), "/teams", null, null);
								result.complete(wsURL);
						    } else {
						    	result.complete(null);	
						    }
						} catch (Exception e) {
					    	// The future is completed before rethrowing, so the caller is not left
					    	// waiting. The outer catch's second complete has no effect on a future
					    	// that is already completed.
					    	result.complete(null);	
							throw e;
						} finally {
						    // Closed in finally, so the client is released on both success and
						    // failure.
						    apacheHttpClient.close();						    
						}
					} catch (Exception e) {
						// the server may have an issue, or the content might not have been what is expected
						CodeTogetherCore.log("Error obtaining ws url for teams", e);
				   	   	result.complete(null);		     
					}
				}
			} catch (Exception e) {
				Exceptions.sneakyThrow(e);
				result.complete(null);		     
			}
		});

		return result;
		
	}
	
	/**
	 * Keeps the backend URL's scheme, host and port, and replaces its path and query with the ones
	 * given; no fragment is added.
	 */
	public URI getTeamsSSOURL(String path, String queryParams) {
		URI backendURL = getBackendURL();
		try {
			return new URI(backendURL.getScheme(), null, backendURL.getHost(), backendURL.getPort(), 
					path,  queryParams, null);
		} catch (Exception e) {
			Exceptions.sneakyThrow(e);
			return null;
		} 		
	}
	
	/**
	 * On premises only. After a yes in the modal dialog, it unsubscribes the team, removes its key
	 * and drops it from teams and its TeamIDE from myTeamIDEs.
	 */
	public void leaveTeam(TeamID teamID) throws IllegalAccessException {
		if (! TeamContainer.isOnPremises()) {
			throw new IllegalAccessException("Leaving a team is only available in on-premises");
		}
		// The confirmation dialog runs synchronously on the UI thread, so the answer is carried
		// out through an AtomicBoolean. OK_OPTION has the same value as YES_OPTION, so Yes counts
		// as confirmed.
		AtomicBoolean response = new AtomicBoolean();
		UIUtils.runInUISync(() -> {
			String teamName = teamContainer.getKeyManager().getTeamName(teamID);
			
			Window owner = null;
			if (ApplicationManager.getApplication() != null) {
				owner = WindowManager.getInstance().findVisibleFrame();
			}

			int r = JOptionPane.showConfirmDialog(owner, "Are you sure you want to leave \"" + teamName +
					"\" team?\n\nTo rejoin this team, you will need the original Team Code, either from a peer or by saving it yourself first.",
					"Leave CodeTogether Team?", JOptionPane.YES_NO_OPTION);			
			response.set(r == JOptionPane.OK_OPTION);
		});

		// Without an active connection, a confirmed leave does nothing: the team stays subscribed
		// and keyed.
		if (response.get() &&( activeConnection != null)) {
			TeamServiceManager serviceManager = activeConnection.getServiceManager();
			serviceManager.unsubscribeTeams(teamID);
			((OnPremTeamKeyManager)teamContainer.getKeyManager()).leaveTeam(teamID.teamId);
			teams.remove(teamID.teamId);
			myTeamIDEs.removeIf(ide -> teamID.teamId.equals(ide.teamId));
			
		}
	}

	/**
	 * Starts at most one pending attempt. It returns when a connection exists, when offline, or
	 * when an attempt token is already set. Each attempt gets its own AtomicBoolean token;
	 * disconnectAndResetState and the close handler set it false, so scheduled work from a
	 * cancelled attempt stops. Synchronized with createActiveConnection, so the checks and the
	 * token assignment happen together.
	 */
	private synchronized void initConnection(RecheckAccessHandle recheckAccessHandle) {
		if ((activeConnection != null) || offline) {
			return;
		}
		if (this.connecting != null) {
			return;
		}
		AtomicBoolean connectingLocal =  new AtomicBoolean(true);
		this.connecting = connectingLocal;

		BackoffManager.schedule(() -> {
			if (! connectingLocal.get()) {
				return;
			}
			
			
			// On-premises installs, or installs that already have team records, go straight to URL
			// lookup. Authenticated SaaS users first fetch their teams. Unauthenticated ones wait
			// for the authentication listener.
			if ((TeamContainer.isOnPremises()) || hasActiveTeams()) {
				lookupAndJoinTeamsBackend(connectingLocal);
			} else {
				if (AuthenticationService.getInstance().isAuthenticated()) {
					CompletableFuture<Boolean> future = initializeSaaSTeams(recheckAccessHandle);
					future.thenAccept((hasTeams) -> {
						if (hasTeams) {
							if (connectingLocal.get()) {
								lookupAndJoinTeamsBackend(connectingLocal);
							}
						}
						// The recheck handle is completed whether or not any active team was
						// found, so a caller waiting on it is released either way.
						if (recheckAccessHandle != null) {
							recheckAccessHandle.recheckAccessFuture.complete(null);
						}
					});
				} else {
					// The listener is removed before being added again, so repeated attempts do
					// not register it twice.
					AuthenticationService.getInstance().removeListener(authenticationListener);
					AuthenticationService.getInstance().addListener(authenticationListener);
				}
			}
		});
	}

	/**
	 * Resolves the teams URL and connects. A null URL triggers backoff and schedules another try,
	 * which repeats until a URL arrives or the attempt token is cleared.
	 */
	private void lookupAndJoinTeamsBackend(AtomicBoolean connectingLocal) {
		triggerConnectAttempt().thenAccept(teamsURL -> {
			if (! connectingLocal.get()) {
				return;
			}
			if (teamsURL != null) {
				createActiveConnection(teamsURL);
			} else {
				BackoffManager.triggerBackoff();
				BackoffManager.schedule(() -> lookupAndJoinTeamsBackend(connectingLocal));
			}
		});
	}
	
	/**
	 * Cancels any earlier lookup and clears the renew URLs, then fetches the user's SaaS teams.
	 * Each team updates the recheck handle and may add or replace an alert with a renew action.
	 * For a SaaS key manager, active teams get records and the rest are listed as expired. The
	 * result is true only if at least one record then exists; otherwise expired is fired. An empty
	 * lookup, or any other key manager, gives false.
	 */
	protected CompletableFuture<Boolean> initializeSaaSTeams(RecheckAccessHandle recheckAccessHandle) {
		CompletableFuture<Boolean> result = new CompletableFuture<Boolean>();
		if (this.teamsLookup != null) {
			this.teamsLookup.lookupJob.cancel();
		}
		this.expiredRenewURIs.clear();
		this.teamsLookup = AuthenticationService.getInstance().lookupTeams(recheckAccessHandle);
		this.teamsLookup.lookupFuture.thenAccept((saasTeams) -> {
			this.teamsLookup = null;
			if (saasTeams.isEmpty()) {
				result.complete(false);
				return;
			}
			saasTeams.forEach( team -> {
				if (recheckAccessHandle != null) {
					// Only "active" teams grant access; any other status is recorded on the handle
					// as expired.
					if ("active".equals(team.status)) {
						recheckAccessHandle.teamAccess = true;
						recheckAccessHandle.teams.add(team.name);
					} else {
						recheckAccessHandle.expiredTeams.add(team.name);
					}
				}
				if (team.alert != null) {
					//generate an alert message			
					IStyledTreeAction action = null;
					if (team.actions != null) {
						if (team.actions.containsKey("renew")) {
							String renewURL = team.actions.get("renew");
							this.expiredRenewURIs.put(team.id, renewURL);
							action = OpenURLAction.create(renewURL, "Review Payment Options", "cart");
						}
					}
					// Keeps one alert per team name by removing the previous one before the new
					// alert is added.
					AlertMessage teamExpirationAlert = alerts.stream().filter((next) -> next.scope != null && next.scope.equals(team.name)).findAny().orElse(null);
					if (teamExpirationAlert != null) {
						alerts.remove(teamExpirationAlert);
					}
					alerts.add(new AlertMessage(team.alert, team.name, action));
				}
			});
			TeamKeyManager keyManager = this.teamContainer.getKeyManager();
			this.expiredTeamIDEs.clear();
			if (keyManager instanceof SaaSTeamKeyManager) {
				((SaaSTeamKeyManager)keyManager).setTeams(saasTeams);

				saasTeams.forEach(team -> {
					if ("active".equals(team.status)) {
						// createTeamIDE appends, so any records already in the list are kept and
						// also count toward hasActiveTeams below.
						createTeamIDE(team.id);
					} else {
						expiredTeamIDEs.add(team.id);
					}
				});
				this.teams = keyManager.getTeamIDs();
				if (hasActiveTeams()) {
					result.complete(true);
				} else {
					listeners.forEach(listener -> listener.connectionStatusChanged(TeamConnectionStatus.expired));
					result.complete(false);
				}
			} else {
				result.complete(false);
			}
		});
		return result;
	}
	
	public List<AlertMessage> getAlertMessages() {
		// Returns the live list, so callers see later additions and removals.
		return alerts;
	}

	// connecting pending
	private AtomicBoolean connecting;
	
	
	
	/**
	 * Overridable hook that resolves the URL for the team ids currently held.
	 */
	protected CompletableFuture<URI> triggerConnectAttempt() {
		return getTeamsURL(getMyTeamsIDs());
	}
	
	/**
	 * Cancels any previous connection and starts a new one that carries this manager's client id.
	 * When connecting completes, it records the URL, replaces the "On-Premises" alert, subscribes
	 * to every team, and then registers each record, completes ready and fires connected. On a
	 * close that was not an explicit disconnect, it clears the token and connection, backs off,
	 * and either reconnects or reports offline.
	 */
	protected synchronized void createActiveConnection(URI wsURL) {
		if (activeConnection != null) {
			activeConnection.cancel();
		}
		final TeamConnection connection = new TeamConnection(teamContainer, clientId);
		this.activeConnection = connection;
		activeConnection.connect(wsURL).thenAccept((connected) -> {
			this.currentURI = wsURL.toASCIIString();
			
			// Removing the old on-premises alert first means a new connection with no alert
			// message leaves none shown.
			alerts.removeIf(next -> "On-Premises".equals(next.scope));

			if (connection.getAlertMessage() != null) {
				alerts.add(new AlertMessage(this.activeConnection.getAlertMessage(), "On-Premises"));
			}
			
			TeamServiceManager serviceManager = connection.getServiceManager();
			
			serviceManager.subscribeToTeams(myTeamIDEs.toArray(new TeamID[myTeamIDEs.size()]))
			.thenAccept(registered -> {
				//this works if we are subscribed
				try {
					// Registering only after subscription completes; each registration error is
					// logged so ready and the connected status are still delivered.
					this.myTeamIDEs.forEach( team -> serviceManager.registerService(team));
				} catch (Exception e) {
					CodeTogetherCore.log(e);
				}
				ready.complete(null);
				listeners.forEach(listener -> listener.connectionStatusChanged(TeamConnectionStatus.connected));
			});
			
			// Created right after subscription begins, without waiting for it to complete, so
			// state updates from the service manager are tracked from the start.
			this.teamStateTracker = new TeamStateTracker(serviceManager, teamContainer);
			
		});
		connection.onClose().thenRun( () -> {
			connection.cancel();

			if (!connection.isExplicitlyDisconnected()) {
				// The token must be cleared before initConnection below, otherwise that call would
				// return early because an attempt still looks pending.
				if (this.connecting != null) {
					this.connecting.set(false);
					this.connecting = null;
				}
				this.activeConnection = null;
				
				BackoffManager.triggerBackoff();
				this.reconnecting = true;
				// When the user went offline meanwhile, no retry is scheduled; offline is reported
				// and reconnecting is cleared so getStatus does not show networkIssue.
				if (isOnline()) {
					listeners.forEach(listener -> listener.connectionStatusChanged(TeamConnectionStatus.networkIssue));
					initConnection(null);
				} else {
					fireOfflineStatus();
					reconnecting = false;
				}
			}
		});
	}
	
	public TeamStateTracker getTeamStateTracker() {
		return teamStateTracker;
	}

	public CompletableFuture<Void> onReady() {
		// Starting a connection here makes asking for readiness enough to bring the manager
		// online.
		initConnection(null);
		return ready;
	}
	
	public void addTeamConnectionListener(TeamConnectionListener listener) {
		// Adding a listener also starts connecting, so the first listener triggers the connection
		// lazily.
		initConnection(null);
		listeners.add(listener);
	}
	
	public void removeTeamConnectionListener(TeamConnectionListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Checks in this order: offline, then SSO challenge, then open connection, then expired teams,
	 * then the reconnecting flag. For example, while online with a connection still opening and
	 * one expired team, it returns expired. The call also starts a connection attempt when none is
	 * pending.
	 */
	public TeamConnectionStatus getStatus() {
		if (! isOnline()) {
			return TeamContainer.isOnPremises() ? TeamConnectionStatus.offline : TeamConnectionStatus.offlineSass;
		}
		initConnection(null);
		if (activeConnection != null) {
			if (activeConnection.hasSSOChallengeURL()) {
				return TeamConnectionStatus.ssoLoginRequired;
			}
			if (activeConnection.onOpen().isDone()) {
				return TeamConnectionStatus.connected;
			}
		} 
		if ((expiredTeamIDEs != null) && ! expiredTeamIDEs.isEmpty()) {
			return TeamConnectionStatus.expired;
		}
		return reconnecting ? TeamConnectionStatus.networkIssue : TeamConnectionStatus.connecting;
	}

	public TeamConnection getActiveConnection() {
		return activeConnection;
	}

	public String getMyClientId() {
		return this.clientId;
	}

	public void notifySSOChallenge() {
		listeners.forEach(listener -> listener.connectionStatusChanged(TeamConnectionStatus.ssoLoginRequired));
	}

	/**
	 * Stores the encoded SSO data. The SSO user name is applied only when no user name is set yet.
	 */
	public void notifySSOAuthResult(String authData64) {
		SSODataManager.getInstance().updateEncodedAuthData(authData64);
		
		if ((AuthenticationService.getInstance().getUserName(null) == null) && SSODataManager.getInstance().hasUserName()) {
			AuthenticationService.getInstance().setUserName(SSODataManager.getInstance().getUserName(), true);
		}
	}
	
	public void requestSession(TeamOnlineUser teamOnlineUser) {
		if (isOutstandingRequest()) {
			return;
		}
		//iterate over the teams this guy has, and for each one we have a common IDE for, start a session on that
		TeamAuthorizationRequest authorizeRequest = null;
		synchronized(teamOnlineUser.clients) {
			List<TeamClient> clients = teamOnlineUser.clients;
			for (TeamClient client: clients) {
				if (client instanceof TeamIDE) {
					TeamIDE myTeamIDE = getMyTeamIDEMatch(client.teamId);
					if (myTeamIDE != null) {
						TeamIDE targetIDE = (TeamIDE)client;
						if (targetIDE.availability != TeamIDEAvailability.hosting) {
							authorizeRequest = new TeamAuthorizationRequest();
							authorizeRequest.team = myTeamIDE;
							// A 4-character code drawn from the digits 0 to 9, for example 0427,
							// shown to both sides to confirm the pairing.
							authorizeRequest.code = new RandomString(4, "0123456789").nextString();
							
							//mark as in request state until this completes
							outstandingRequestSince = System.currentTimeMillis();
							
							authorizeCommunication(targetIDE, authorizeRequest).thenAccept((authorized) -> {
								if (authorized) {
									outstandingRequestSince = System.currentTimeMillis();
									sendRequestSession((TeamIDE)client, myTeamIDE, teamOnlineUser);
								}
							});
						}
					}  
				}
			}
		}
		
		if (authorizeRequest != null) {
			CodeTogetherNotifier.showInfo("A request has been sent to " + teamOnlineUser.userName + " with pairing code " + authorizeRequest.code + "  to enable end-to-end communication between your IDEs and then join the session.", project, true);
		} else {
			CodeTogetherNotifier.showWarning(teamOnlineUser.userName + " does not have an IDE available to request starting a new session", project, true);
		}
	}

	/**
	 * Time in milliseconds when the current request started. 0 or -1 means no request; the value
	 * is reset to the current time as each step of the flow begins.
	 */
	private long outstandingRequestSince;
	/**
	 * Set after a request is accepted and cleared 3 seconds later. While it is set, denial
	 * responses, such as those from other IDEs asked at the same time, show no error dialog.
	 */
	private TeamIDE lastRequestSend = null;
	private Object requestMutex = new Object();

	protected boolean isOutstandingRequest() {
		// A request blocks new ones for 60 seconds. For example, one started at time T blocks
		// until T + 60000 ms, even if it never gets a response.
		return ((this.outstandingRequestSince > 0) && (System.currentTimeMillis() <  this.outstandingRequestSince + 60_000));
	}

	/**
	 * Sends the start-session request and, once accepted, joins using the access details in the
	 * response. A denial shows a dialog unless another request was accepted in the last 3 seconds.
	 * In every case the outstanding gate is cleared and pending requests to all of the user's
	 * clients are revoked.
	 */
	private void sendRequestSession(TeamIDE toRequestIDE, TeamIDE myTeamIDE,
			TeamOnlineUser teamOnlineUser) {
		if (activeConnection == null) {
			return;
		}
		Notification popup = CodeTogetherNotifier.showInfo("A request has been sent to " + toRequestIDE.userName + " asking to start a CodeTogether Session.", project, true);
		activeConnection.getSessionsService().requestStartSession(toRequestIDE, myTeamIDE).thenAccept( (response) -> {
			// The "request sent" popup is dismissed as soon as any response arrives.
			popup.expire();
			if (response.success) {
				try {
					String userName = myTeamIDE.userName;
					this.lastRequestSend = toRequestIDE;
					createAndJoinSession(new CompletableFuture<ClJoining>(), response, userName, toRequestIDE.userName);
					DeferredTask.schedule(() -> {
						synchronized (requestMutex) {
							this.lastRequestSend = null;						
						}
					}, 3_000);
				} catch (Exception e) {
					CodeTogetherCore.log(e);
				}
			} else {
				boolean displayError = true;
				synchronized (requestMutex) {
					if (this.lastRequestSend != null) {
						displayError = false;
					}
				}
				if (displayError) {
					UIUtils.runInUIAsync(() ->	JOptionPane.showMessageDialog(UIUtils.getVisibleFrame(), 
						"The request sent to " + toRequestIDE.userName + " asking to start a CodeTogether Session was denied or timed out.", "Requesting Session", JOptionPane.INFORMATION_MESSAGE));
				}
			}
			this.outstandingRequestSince = -1;
			revokeOtherRequests(toRequestIDE.systemId, myTeamIDE, teamOnlineUser);
		});
	}

	private void revokeOtherRequests(String systemId, TeamIDE myTeamIDE, TeamOnlineUser teamOnlineUser) {
		if ((teamOnlineUser.clients != null) && (activeConnection != null)) {
			synchronized(teamOnlineUser.clients) {
				for (TeamClient toRevoke: teamOnlineUser.clients) {
					activeConnection.getSessionsService().revokeRequestSession(toRevoke, myTeamIDE);
				}
			}
		}
	}

	/**
	 * Joins a session advertised by a team IDE. The flow first checks the platform version and
	 * product, the outstanding-request gate, a shared team, client version compatibility, and
	 * whether the session is already joined. With the host's public key already known it joins at
	 * once; otherwise a pairing request runs first. When no team is shared, nothing happens.
	 */
	public void joinSession(TeamIDE toJoinIDE) {
		// The dialog names 2019.2 as the first platform version able to join remote sessions.
		if (IntelliJVersion.lessThan(192, 0, 0, 2019, 2, 0)) {
			String productName =  ApplicationNamesInfo.getInstance().getProductName();
			Messages.showErrorDialog(
					this.teamContainer.getProject(), 	
					"This version of " + productName + " is not compatible with CodeTogether's ability to connect to remote CodeTogether sessions.\n\nAny version of " + productName + " from 2019.2 or later is compatible.", 
					"Joining Sessions Unavailable");
			return;
		}
		if ("Rider".equalsIgnoreCase(ApplicationNamesInfo.getInstance().getProductName())) {
			Messages.showWarningDialog(
					this.teamContainer.getProject(), 	
					"Rider's architecture does not currently allow CodeTogether to provide a full remote participant experience. Why not join from a browser instead?", 
					"CodeTogether in Rider");
			return;
		}
		
		if (isOutstandingRequest()) {
			return;
		}
		TeamIDE myTeamIDE = getMyTeamIDEMatch(toJoinIDE.teamId);
		if (myTeamIDE != null) {
			// if the host and target IDEs are incompatible, prompt for an update
			if (! versionsCompatible(toJoinIDE.version, myTeamIDE.version)) {
				UIUtils.runInUIAsync(() ->  {
					Window owner = null;
					if (ApplicationManager.getApplication() != null) {
						owner = WindowManager.getInstance().findVisibleFrame();
					}
					// The user's answer is not read here; the join is abandoned either way.
					JOptionPane.showConfirmDialog(owner, "Your CodeTogether client is out of date and needs to be updated before you are able to join this session.\n\nDo you want to \"Check for Updates\" now to apply the update?",
							"Client Update Required", JOptionPane.YES_NO_OPTION);			
				});
				return;
			} 
			if (alreadyInThisSession(toJoinIDE.session.uuid)) {
				CodeTogetherNotifier.showWarning("You are already connected to " + toJoinIDE.userName + "'s session.", project, true);
				return;
			}
			if (this.teamContainer.getKeyManager().hasPublicKeyFor(toJoinIDE)) {
				AtomicBoolean cancelled = new AtomicBoolean(false);
				// Cancel only sets the shared flag, which doJoinSession checks before and after
				// its requests.
				CodeTogetherNotifier.showConfirm("Joining Session", "Establishing a secure connection to " + toJoinIDE.userName + "'s  session. Please wait a moment.", project,
						"Cancel", () -> cancelled.set(true));
				//mark as in request state until this completes
				outstandingRequestSince = System.currentTimeMillis();
				doJoinSession(toJoinIDE, myTeamIDE, activeConnection.getSessionsService(), cancelled);
				
			} else{
				//authorize me as someone who can request
				TeamAuthorizationRequest authorizeRequest = new TeamAuthorizationRequest();
				authorizeRequest.team = myTeamIDE;
				authorizeRequest.code = new RandomString(4, "0123456789").nextString();
				
				AtomicBoolean cancelled = new AtomicBoolean(false);
				Notification notification = CodeTogetherNotifier.showConfirm("Requesting Access", "A request has been sent to " + toJoinIDE.userName + " with pairing code " + authorizeRequest.code + 
						" to enable end-to-end communication between your IDEs and then join the session.", project,
						"Cancel", () -> cancelled.set(true));
				//mark as in request state until this completes
				outstandingRequestSince = System.currentTimeMillis();
				authorizeCommunication(toJoinIDE, authorizeRequest).thenAccept((authorized) -> {
					notification.expire();
					if (authorized) {
						//mark as in request state until this completes
						outstandingRequestSince = System.currentTimeMillis();
						doJoinSession(toJoinIDE, myTeamIDE, activeConnection.getSessionsService(), cancelled);
					}
				});
				
			}		
		}

	}

	private boolean alreadyInThisSession(String targetUuid) {
		return ClSessionManager.getInstance().getFor(targetUuid).isPresent();
	}

	/**
	 * The client must be at least the host version, comparing major then minor. For example, host
	 * 3.2 with client 3.1 is false, host 3.2 with client 4.0 is true, and host 3.2 with client 3.2
	 * is true. A null version on either side is treated as compatible.
	 */
	private boolean versionsCompatible(String hostVersion, String clientVersion) {
		// version is assumed to come in the major.minor format only
		if ((hostVersion == null) || (clientVersion == null)) {
			return true;
		}
		Version host = Version.parseVersion(hostVersion);
		Version client = Version.parseVersion(clientVersion);
		if (client.major < host.major) {
			return false;
		} else if (client.major > host.major) {
			return true;
		} else {
			return client.minor >= host.minor;
		}
	}

	public List<TeamIDE> getMyTeamIDEs() {
		return myTeamIDEs;
	}
	public boolean isTeamExpired(String teamId) {
		return this.expiredTeamIDEs.contains(teamId);
	}
	
	/**
	 * Returns the first record for the team id, or null. The team id must not be null, since
	 * equals is called on it.
	 */
	private TeamIDE getMyTeamIDEMatch(String teamId) {
		Optional<TeamIDE> matchingTeam = myTeamIDEs.stream().filter( team ->  
				teamId.equals(team.teamId)
		).findFirst();
		if (matchingTeam.isPresent()) {
			return matchingTeam.get();
		}
		return null;
	}

	/**
	 * Completes true when a peer public key is known or has just been exchanged, and false without
	 * a connection or on refusal. My public key is sent along. Outside SaaS deployments with SSO
	 * signed on, the SSO name is added. On success the peer's key is stored. On either answer, the
	 * request is revoked on every client of the target's user.
	 */
	private CompletableFuture<Boolean> authorizeCommunication(TeamIDE targetIDE, TeamAuthorizationRequest request) {
		CompletableFuture<Boolean> future = new CompletableFuture<Boolean>();
		if (activeConnection == null) {
			future.complete(false);
			return future;
		}
		ITeamSessionsService sessionManager = activeConnection.getSessionsService();
		if (this.teamContainer.getKeyManager().hasPublicKeyFor(targetIDE)) {
			future.complete(true);
			return future;
		}
		
		if ((! CodeTogetherURLService.isCodeTogetherSaaSDeployment()) && (SSODataManager.getInstance().isSignedOn())) {
			request.ssoName = SSODataManager.getInstance().getUserName();
		}
		sessionManager.authorizeCommunication(targetIDE, request, this.teamContainer.getKeyManager().getMyPublicKey()).thenAccept(response -> {
			if (response.success) {
				this.teamContainer.getKeyManager().setPublicKeyFor(targetIDE, response.publicKey);
				future.complete(true);
			} else {
				future.complete(false);
				UIUtils.runInUIAsync(() ->	JOptionPane.showMessageDialog(UIUtils.getVisibleFrame(), 
						"Could not get authorization to communicate with "  + targetIDE.userName, "Not Authorized to Communicate", JOptionPane.INFORMATION_MESSAGE));
			}
			// now we are done with this, revoke any pending requests
			
			TeamOnlineUser user = this.teamStateTracker.getOnlineUserFor(targetIDE.systemId);
			
			// Revokes on every client of that user, including the one that answered, so no other
			// IDE is left showing a stale pairing prompt.
			synchronized (user.clients) {
				for (TeamClient client: user.clients) {
					sessionManager.revokeAuthorizeCommunicationRequest(client, request.team);
				}
			}
		});	
		return future;
	}

	/**
	 * Gets a join token (empty on-premises, a SaaS team token otherwise), asks the host IDE to
	 * join, and on success joins with the returned access details. Cancelling before or after the
	 * join request clears the outstanding gate and stops the flow there.
	 */
	private void doJoinSession(TeamIDE toJoinIDE, TeamIDE myTeamIDE, ITeamSessionsService sessionManager, AtomicBoolean cancelled) {
		Notification notification = CodeTogetherNotifier.showConfirm("Joining Session", "Establishing a secure connection to " + toJoinIDE.userName + "'s  session. Please wait a moment.", project,
				"Cancel", () -> cancelled.set(true));
		
		CompletableFuture<String> authToken = new CompletableFuture<String>();
		if (TeamContainer.isOnPremises()) {
			authToken.complete("");
		} else {
			AuthenticationService.getInstance().getSaaSTeamToken().thenAccept( (token) -> {
				authToken.complete(token);
			});
		}
		
		authToken.thenAccept((token) -> {
			if (cancelled.get()) {
				outstandingRequestSince = -1;
				return;
			}
			
			sessionManager.requestJoinSession(toJoinIDE, myTeamIDE, token).thenAccept((joinResponse) -> {
				if (cancelled.get()) {
					outstandingRequestSince = -1;
					return;
				}
				notification.expire();
				if (joinResponse.success) {
					String userName = myTeamIDE.userName;
					createAndJoinSession(new CompletableFuture<ClJoining>(), joinResponse, userName, toJoinIDE.userName);
				} else {
					UIUtils.runInUIAsync(() ->	JOptionPane.showMessageDialog(UIUtils.getVisibleFrame(), 
							"Your system has not been authorized to collaborate as part of this session. Confirm you are logged in to the right CodeTogether team.", "CodeTogether Session", JOptionPane.INFORMATION_MESSAGE));
				}
				outstandingRequestSince = -1;
			});
		});
	}
	
	/**
	 * Builds the joining data from the access details (websocket URL, password, host name and
	 * cursor mode), creates a participant session for the invite URL, and starts the client join.
	 * The session itself is joined only after result completes, on another thread. Failures are
	 * logged.
	 */
	public void createAndJoinSession(CompletableFuture<ClJoining> result, SessionAccessDetails sessionAccessDetails,
			String userName, String hostName) {
		try {
			ClJoining joining = new ClJoining(new URI(sessionAccessDetails.wsURL), sessionAccessDetails.password.toCharArray(), hostName, JoinCursorMode.fromNumeric( sessionAccessDetails.cursorMode ));
			ClSession session = JoinSessionAction.createAndHookListener(sessionAccessDetails.inviteURL, userName, project);
			session.clientService.setHostName( hostName );
			session.clientService.doJoinSession(result, joining, sessionAccessDetails.password.toCharArray(), sessionAccessDetails.permissions,  sessionAccessDetails.sessionTeamKey);
			result.thenAcceptAsync( r -> {
				session.join( joining, null );
			});
		} catch (Exception e) {
			CodeTogetherCore.log(e);
		}
	}

	/**
	 * Adds an on-premises team from a team code. Nothing happens without a connection, and a team
	 * already present only shows a notice. The method creates the record, stores the code in the
	 * key manager, subscribes and then registers, and tells my other clients on this system that
	 * the teams changed. It then asks again for the teams URL with the info flag and reconnects if
	 * the URL changed.
	 */
	public void addOnPremisesTeam(TeamCodeService.TeamCode teamCode) throws InvalidAttributesException {
		if (activeConnection == null) {
			return;
		}
		if (teams.contains(teamCode.id)) {
			CodeTogetherNotifier.showInfo(teamCode.name + " was already added to this system", project);
			return;
		}
		//update the configuration
		TeamIDE teamIDE = createTeamIDE(teamCode.id);
		teams.add(teamCode.id);
		
		((OnPremTeamKeyManager)teamContainer.getKeyManager()).setTeamCode(teamCode.code);
		
		//subscribe
		TeamServiceManager serviceManager = activeConnection.getServiceManager();
		serviceManager.subscribeToTeams(teamIDE).thenAccept( (subscribed) -> {
			serviceManager.registerService(teamIDE);
		});
		
		TeamMyDataChanged changed = new TeamMyDataChanged();
		changed.newName = "";
		changed.teamsChanged = true;
		notifyMyDataChanged(changed, true);
		
		// get the new URL and reconnect if necessary
		CompletableFuture<URI> future = getTeamsURL(teams, true);
		future.thenAccept((nextURL) -> {
			// Skipped when no connection has recorded a URL yet, or when the lookup failed.
			if (this.currentURI == null || nextURL == null) {
				return;
			}
			
			String nextTarget = nextURL.toASCIIString();
			if (! nextTarget.equals(this.currentURI)) {
				//reconnect
				if (activeConnection != null) {
					activeConnection.disconnect();
					// Setting the field to null first keeps createActiveConnection from cancelling
					// the connection that was just disconnected.
					activeConnection = null;
					createActiveConnection(nextURL);
				} else {
					resetTeamConnection(true);
				}
			}
		});
	}

	/**
	 * A user counts as invited if their user id or any of their system ids has an invite in
	 * flight.
	 */
	public boolean isInvitedUser(TeamOnlineUser user) {
		if ((user.userId != null) && invitedUsers.contains(user.userId)) {
			return true;
		}
		for (String systemId: user.systemIds) {
			if (invitedUsers.contains(systemId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the invite dialog only when connected with active teams and no invite dialog is
	 * already open, then invites the users selected.
	 */
	public void inviteTeamMembers(String inviteURL) {
		if (! isEnabledConnectedAndHasTeams()) {
			CodeTogetherCore.log(new IllegalAccessException("Invite team members is only available in Teams"));;
			return;
		}
		if (this.inviteDialogFuture != null) {
			return;
		}
		InviteToSessionDialog inviteDialog = new InviteToSessionDialog(teamContainer, inviteURL);
		this.inviteDialogFuture = inviteDialog.showAsync();
		this.inviteDialogFuture.thenAccept((ok) -> {
			if (ok) {
				inviteToMySession(inviteDialog.getSelectedOnlineUsers());
			}
			this.inviteDialogFuture = null;
		});
	}

	/**
	 * Returns the participants of the session this project hosts or has joined, or null when there
	 * is none or the lookup fails. Host and participant use different presence services, and both
	 * waits block the calling thread.
	 */
	public Participant[] getMySessionParticipants() {
		try {
			if (teamContainer.getManager().isHosting()) {
				Optional<Session> sessionOpt = SessionManager.getInstance().getFor(teamContainer.getProject());
				if (! sessionOpt.isPresent()) {
					return null;
				}
				IPresenceService presenceService = sessionOpt.get().clientService.getConnection().getService(IPresenceService.class).get();
				return presenceService.getParticipants();			
			} else {
				Optional<ClSession> sessionOpt = ClSessionManager.getInstance().getFor(teamContainer.getProject());
				if (! sessionOpt.isPresent()) {
					return null;
				}
				ClSession clSession = sessionOpt.get();
 				ClIDEClientService clClientService = clSession.clientService;
				IClPresenceService iClPresenceService = clClientService.getService(IClPresenceService.class).get();
				return iClPresenceService.getParticipants(clSession.uuid).get();
			}
		} catch (Exception e) {
			CodeTogetherCore.log(e);
		}
		return null;
		
	}
	
	/**
	 * Excludes me, the host, users with no team in common with a known host, and users whose
	 * client id matches a current participant's id.
	 */
	public boolean isAvailableUserForMySession(TeamOnlineUser user, TeamOnlineUser hostUser, Participant[] mySessionParticipants) {
		if (isUs(user)) {
			//its me
			return false;
		}
		if (user.equals(hostUser)) {
			//already the host
			return false;
		}
		if (hostUser != null) {
			if (! hasCommonTeam(user, hostUser)) {
				return false;
			}
		}
		if (mySessionParticipants != null) {
			for (Participant participant: mySessionParticipants) {
				synchronized (user.clients) {
					for (TeamClient client: user.clients) {
						if (client.clientId.equals(participant.id)) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Throws when no session is running. Access details are built once and shared by every invite.
	 * For each user not already invited, the user is marked invited and each IDE client in a
	 * shared team gets a key exchange and then the invite; a failed exchange removes the mark.
	 * Eclipse clients that are hosting or participating are skipped and counted, and users whose
	 * clients are all skipped are listed in a warning.
	 */
	public void inviteToMySession(List<TeamOnlineUser> usersToInvite) {
		if (! isAlreadyInSession()) {
			throw new IllegalStateException("There is no active CodeTogether session running");
		}
		
		SessionAccessDetails sessionDetails = new SessionAccessDetails();
		initSessionAccessDetails(sessionDetails, isHosting());

		CompletableFuture<Boolean> inviteSentFuture = new CompletableFuture<Boolean>();
		List<TeamOnlineUser> cantConnectUsers = new ArrayList<TeamOnlineUser>();
		//for each invited user, send invites for each active connection for the same team
		for (TeamOnlineUser user : usersToInvite) {
			if (isInvitedUser(user)) {
				continue;
			}
			if (user.userId != null) {
				invitedUsers.add(user.userId);
			}
			invitedUsers.addAll(user.systemIds);
			int cantConnectCount = 0;
			synchronized (user.clients) {
				for (TeamClient client: user.clients) {
					if (client instanceof TeamIDE) {
						TeamIDE ide = (TeamIDE)client;
						// if it is an eclipse client that is hosting or participating, then we cannot use it for joining
						if ((ide.ideType == TeamIDEType.eclipse) && (ide.availability == TeamIDEAvailability.hosting || ide.availability == TeamIDEAvailability.participant)) {
							cantConnectCount++;
							continue;
						}
						Optional<TeamIDE> matchingTeam = myTeamIDEs.stream().filter( team ->  
							ide.teamId.equals(team.teamId)
						).findFirst();
						if (matchingTeam.isPresent()) {
							TeamIDE myTeamIDE = matchingTeam.get();
							TeamAuthorizationRequest authorizeRequest = new TeamAuthorizationRequest();
							authorizeRequest.team = myTeamIDE;
							authorizeRequest.code = new RandomString(4, "0123456789").nextString();
							authorizeCommunication(ide, authorizeRequest).thenAccept((authorized) -> {
								if (authorized) {
									doSendInvite(ide, myTeamIDE, sessionDetails, user);								
									// The first invite sent completes the future; later
									// completions have no effect, so the info notice appears once.
									inviteSentFuture.complete(true);
								} else {
									if (user.userId != null) {
										this.invitedUsers.remove(user.userId);
									}
									this.invitedUsers.removeAll(user.systemIds);
								}
							});
						}
					}
				}
				// Counts only skipped eclipse clients. For example, a user with two clients, both
				// eclipse and hosting, is listed; a user with one of each kind is not.
				if (cantConnectCount == user.clients.size()) {
					cantConnectUsers.add(user);
				}
			}
		}
		
		if (cantConnectUsers.isEmpty()) {
			inviteSentFuture.thenAccept(b -> {
				if (b) {
					UIUtils.runInUIAsync(() -> 
						CodeTogetherNotifier.showInfo("Your CodeTogether invite has been sent", project, true));
				}
			});
		} else {
			String names;
			// One user is shown by name alone; several are shown bracketed and comma-separated,
			// for example [x, y, z].
			if (cantConnectUsers.size() == 1) {
				names = cantConnectUsers.get(0).userName;
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("[");
				for (int i = 0; i < cantConnectUsers.size(); i++) {
					TeamOnlineUser user = cantConnectUsers.get(i);
					sb.append(user.userName);
					if (i < cantConnectUsers.size() - 1) {
						sb.append(", ");
					}
				}
				sb.append("]");
				names = sb.toString();
			}
			
			UIUtils.runInUIAsync(() -> 
				CodeTogetherNotifier.showWarning("No invite was sent to " + names + " as the IDE(s) connected are already in session and can not accept another invite.", project, true));
		}
	}
	
	/**
	 * Drops the connection and team state, resets backoff, marks offline so initConnection refuses
	 * to start, and tells listeners.
	 */
	public void goOffline() {
		disconnectAndResetState();
		BackoffManager.resetBackoff();
		this.offline = true;
		fireOfflineStatus();
	}

	private void fireOfflineStatus() {
		if (TeamContainer.isOnPremises()) {
			listeners.forEach(listener -> listener.connectionStatusChanged(TeamConnectionStatus.offline));
		} else {
			listeners.forEach(listener -> listener.connectionStatusChanged(TeamConnectionStatus.offlineSass));
		}
	}
	
	
	/**
	 * Invalidates the pending attempt token and disconnects. On SaaS the team records and ids are
	 * cleared because they come from the online lookup; on-premises keeps them, since the key
	 * manager still holds the teams. Expired ids, invites and alerts are cleared in both cases.
	 */
	private void disconnectAndResetState() {
		if (this.connecting != null) {
			this.connecting.set(false);
			this.connecting = null;
		}
		if (activeConnection != null) {
			activeConnection.disconnect();
			activeConnection = null;
		}
		
		TeamKeyManager keyManager = this.teamContainer.getKeyManager();
		if (keyManager instanceof SaaSTeamKeyManager) {
			((SaaSTeamKeyManager)keyManager).setTeams(Collections.emptyList());
			myTeamIDEs.clear();
			teams.clear();
		}
		expiredTeamIDEs.clear();
		invitedUsers.clear();
		alerts.clear();
	}
	
	public void goOnline() {
		// Does nothing when already online; otherwise clears the flag and starts a connection
		// attempt.
		if (isOnline()) {
			return;
		}
		this.offline = false;
		initConnection(null);
	}

	public boolean isOnline() {
		return ! this.offline;
	}
	
	/**
	 * After any invite response, successful or not, the user's invited mark is removed and the
	 * invite is revoked on all of that user's clients.
	 */
	private void doSendInvite( TeamClient toInvite, TeamIDE myTeamIDE, SessionAccessDetails sessionDetails, TeamOnlineUser user) {
		if (activeConnection == null) {
			return;
		}

		activeConnection.getSessionsService().sendInviteToMySession(toInvite, myTeamIDE, sessionDetails).thenAccept((inviteResponse) -> {
			if (user.userId != null) {
				invitedUsers.remove(user.userId);
			}
			invitedUsers.removeAll(user.systemIds);					
			revokeOtherInvites(myTeamIDE, user);
		});
	}

	private void revokeOtherInvites(TeamIDE myTeamIDE,
			TeamOnlineUser user) {
		List<TeamClient> clients = user.clients;
		if ((clients != null) && (activeConnection != null)) {
			synchronized(clients) {
				for (TeamClient toRevoke: clients) {
					activeConnection.getSessionsService().revokeInviteToMySession(toRevoke, myTeamIDE);
				}
			}
		}
	}
	public void initSessionAccessDetails(Session session, SessionAccessDetails sessionAccessDetails) {
		BackendConnection connection = session.clientService.getActiveSession();
		sessionAccessDetails.password = connection.getSessionPassword();
		sessionAccessDetails.sessionTeamKey = connection.getSessionTeamKey();
		sessionAccessDetails.inviteURL = session.clientService.getInviteURL();
		// Rewrites the host websocket path for participants; a URL ending in /remote/host ends in
		// /services instead.
		sessionAccessDetails.wsURL = connection.getWSURL().replace("/remote/host", "/services");
		sessionAccessDetails.permissions = connection.getParticipantPermissions(true);
		sessionAccessDetails.cursorMode = connection.getJoinCursorMode().toNumeric();
	}

	/**
	 * Fills the same fields from the host session or, for a participant, from the joined session's
	 * client connection, so a participant can also invite others to the session it is in. Only the
	 * host branch logs exceptions.
	 */
	public void initSessionAccessDetails(SessionAccessDetails sessionAccessDetails, boolean isHost) {
		if (isHost) {
			try {
				SessionManager.getInstance().getFor(project).ifPresent( session -> {
					initSessionAccessDetails(session, sessionAccessDetails);
				});
			} catch (Exception e) {
				CodeTogetherCore.log(e);
			}
		} else {
			ClSessionManager.getInstance().getFor(project).ifPresent( session -> {
				IClBackendConnection connection = session.clientService.getConnection();
				sessionAccessDetails.password = connection.getPassword();
				sessionAccessDetails.sessionTeamKey = connection.getSessionTeamKey();
				sessionAccessDetails.inviteURL = session.clientService.getInviteURL().toString();
				sessionAccessDetails.wsURL = connection.getWSURL().replace("/remote/host", "/services");
				sessionAccessDetails.permissions = connection.getPermissions();
				sessionAccessDetails.cursorMode = connection.getJoining().initialCursorMode.toNumeric();
			});
		}
	}

	public void addTeamStateListener(ITeamStateListener listener) {
		teamStateListeners.add(listener);
	}
	
	public void removeTeamStateListener(ITeamStateListener listener) {
		teamStateListeners.remove(listener);
	}

	public void notifyTeamStateChanged() {
		teamStateListeners.forEach(listener -> listener.teamStateChanged());
	}

	/**
	 * Shows the join/create team dialog on the UI thread, once at a time. Joining decodes the
	 * entered team code. Creating generates a code from the team name and shows a confirmation
	 * dialog. Either way the resulting code is passed to addOnPremisesTeam, and cancelling does
	 * nothing further.
	 */
	public void joinCreateTeam() {
		CompletableFuture<TeamCode> joinTeamFuture = new CompletableFuture<>();
		UIUtils.runInUIAsync(() -> {
			JoinCreateTeamDialog dialog = new JoinCreateTeamDialog();
			if (this.joinCreateTeamDialogFuture != null) {
				return;
			}
			this.joinCreateTeamDialogFuture = dialog.showAsync();
			this.joinCreateTeamDialogFuture.thenAccept((ok) -> {
				if (ok) {
					String userName = dialog.getValue(FieldType.userName);
					if (userName != null) {
						AuthenticationService.getInstance().setUserName(userName);
					}
					
					TeamCode teamCode;
					if (FieldType.teamCode == dialog.getSelectedRadio()) {
						String code = dialog.getValue(FieldType.teamCode);
						teamCode = TeamCodeService.decode(code);
						// For the create path, the guard stays set until the confirmation dialog
						// closes.
						this.joinCreateTeamDialogFuture = null;
					} else {
						String teamName = dialog.getValue(FieldType.teamName);
						teamCode = TeamCodeService.generate(teamName);
						
						// Confirm
						CreateTeamConfirmationDialog confirmDialog = new CreateTeamConfirmationDialog(teamCode);
						confirmDialog.showAsync().thenAccept((result) -> {
							this.joinCreateTeamDialogFuture = null;
						});
					}

					joinTeamFuture.complete(teamCode);
				} else {
					joinTeamFuture.complete(null);
					this.joinCreateTeamDialogFuture = null;
				}
			});
		});
		
		joinTeamFuture.thenAccept((teamCode) -> {
			if (teamCode != null) {
				try {
					this.addOnPremisesTeam(teamCode);
				} catch (InvalidAttributesException e) {
					CodeTogetherCore.log(e);
				}
			}
		});
	}

	
	/**
	 * On an authentication change, a deferred job resets the connection, only on SaaS. It
	 * reconnects after a login; after a logout it stays disconnected and reports offline.
	 */
	IAuthenticationListener authenticationListener = new IAuthenticationListener() {

		@Override
		public void proDetected() {
		}
		
		@Override
		public void authenticationChanged(boolean authenticated) {
			DeferredTask postAuthJob = new DeferredTask() {
				
				@Override
				protected void run() {
					if (TeamContainer.isOnPremises()) {
						return;
					}
					if (authenticated) {
						resetTeamConnection(true); 
					} else { 
						resetTeamConnection(false);
						fireOfflineStatus();
					}				
				} 
			};
			postAuthJob.schedule(0);			
		} 
	};

	/**
	 * Returns null for a team whose lookup gave no "renew" action.
	 */
	public String getRenewURI(String teamId) {
		return this.expiredRenewURIs.get(teamId);
	}


}
