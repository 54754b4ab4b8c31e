/*
 * Builds and shows the content of a collaboration presence panel: styled-text pages for
 * connecting, reconnecting and an active session, plus expansion state for a presence tree.
 * Subclasses supply the listeners, the connected page and every room, terminal and port operation
 * through abstract methods. The page builders call these hooks while composing content, for
 * example createStopAction, renderCodeOnYourOwn, renderRecentlyModified and moveToRoom. Session
 * state comes from SessionManager for this project. Room and participant data come from
 * presenceTreeResolver, which subclasses must assign before haveRoomsChanged, followOther or
 * forceFollow run. Each finished page is applied to the shared text pane and then revealed with
 * showStyledText.
 */
package com.privavik.codetogether.ui.window;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.IPresenceService;
import com.privavik.codetogether.apis.IRoomService;
import com.privavik.codetogether.apis.structs.EditLocation;
import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.apis.structs.Room;
import com.privavik.codetogether.apis.structs.TerminalContext;
import com.privavik.codetogether.ports.IPortsChangedListener;
import com.privavik.codetogether.ports.PortDetail;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.terminal.ITerminalListener;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.action.InviteUserAction;
import com.privavik.codetogether.ui.dialog.HostNameDialog;
import com.privavik.codetogether.ui.dialog.URLCopiedDialog;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.codetogether.ui.teams.comms.TeamConnection;
import com.privavik.codetogether.ui.teams.services.TeamContainerManager;
import com.privavik.codetogether.ui.teams.services.TeamManager;
import com.privavik.codetogether.ui.util.StyledTextBuilder;
import com.privavik.codetogether.util.CopyToClipboard;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.UIUtils;
import com.privavik.eclipse.lsp4j.Range;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ui.UIUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public abstract class AbstractPresenceViewRenderer {

	/**
	 * Preference keys are formed by prefixing a node name. The session key is written by
	 * rememberExpanded and read by isExpanded.
	 */
	private static final String PREFIX_EXPANDED = "expanded."; //$NON-NLS-1$
	private static final String SESSION_EXPANSION = PREFIX_EXPANDED + "session"; //$NON-NLS-1$
	/**
	 * One indent step for the builder. Participant names use one step, and the file line under
	 * each room uses two.
	 */
	protected final int lineIndent = 10;

	public final Project project;
	private final Tree tree;

	protected String lastConnected;
	protected int lastHistoryHash;
	/**
	 * Holds the last fingerprint from haveRoomsChanged, which compares against it and overwrites
	 * it. It starts at 0.
	 */
	protected int lastRoomsHash;

	protected IPresenceService.IParticipantsListener participantsListener;
	protected IPresenceService.IEditHistoryListener historyListener;
	protected IRoomService.IRoomsChangedListener roomsListener;
	protected IRoomService.IRoomLocationListener roomsLocationListener;
	protected ITerminalListener terminalListener;
	protected IPortsChangedListener portsListener;

	protected IPresenceTreeResolver presenceTreeResolver;
	/**
	 * True for about three seconds after the invite URL is copied. While it is set,
	 * createCommonContent shows a check mark instead of the stop action.
	 */
	protected boolean urlCopied;
	protected JTextPane styledText;
	protected PresenceViewActions actions;

	protected PresenceViewHost presenceViewHostCallback;

	/**
	 * True while executeStartSessionAction waits for indexing, so repeated clicks return early.
	 * Either the timeout task or the smart-mode callback clears it.
	 */
	protected AtomicBoolean startSessionScheduled = new AtomicBoolean(false);

	/**
	 * presenceTreeResolver is not set here and stays null until a subclass assigns it.
	 */
	AbstractPresenceViewRenderer(Tree tree, JTextPane styledText, Project project) {
		this.tree = tree;
		this.styledText = styledText;
		this.project = project;
		this.actions = new PresenceViewActions(this);
	}

	abstract void resetListeners();

	protected abstract void renderConnected();

	protected abstract void dispose();

	protected abstract void refreshContents();

	/**
	 * Target of an upgrade link. trial is true for the default start link and false for a team
	 * renewal link.
	 */
	public static class UpsellDetails {

		public final boolean trial;
		public final String url;

		public UpsellDetails(String url, boolean trial) {
			this.url = url;
			this.trial = trial;
		}

	}

	/**
	 * Returns null when not SaaS. Otherwise it keeps the default link with trial true, unless the
	 * team manager is online, lists at least one team, and every listed team is expired. In that
	 * case it uses the renew URI of the first expired team. Example: teams A (expired) and B
	 * (active) leave activeTeams as [B], so the default is kept. Teams A and C both expired give
	 * A's renew URI with trial false.
	 */
	public UpsellDetails getUpsellDetails() {
		if (!isSaaS()) {
			return null;
		}
		String link = "https://www.product.example/oZOd/team/start"; //$NON-NLS-1$
		boolean trial = true;
		TeamManager teamManager = TeamContainerManager.getInstance().getFor(project).getManager();
		if (teamManager != null && teamManager.isOnline() && !teamManager.getMyTeamsIDs().isEmpty()) {
			List<String> activeTeams = teamManager.getMyTeamsIDs().stream()
					.filter(next -> !teamManager.isTeamExpired(next)).collect(Collectors.toList());
			if (activeTeams.isEmpty()) {
				String expiredTeam = teamManager.getMyTeamsIDs().stream()
						.filter(next -> teamManager.isTeamExpired(next)).findFirst().orElse(null);
				if (expiredTeam != null) {
					link = teamManager.getRenewURI(expiredTeam);
					trial = false;
				}
			}
		}
		return new UpsellDetails(link, trial);
	}

	/**
	 * Reconnecting page. Its Disconnect link ends the session through handleDisconnect.
	 */
	protected void renderReconnecting() {
		StyledTextBuilder builder = new StyledTextBuilder(styledText);
		builder.addBold("Reconnecting to CodeTogether"); //$NON-NLS-1$
		builder.addParagraphBreak();
		builder.addText(
				"The connection was lost to the CodeTogether backend. Attempts will be made for up to 1 minute to reestablish the session connectivity."); //$NON-NLS-1$
		builder.addParagraphBreak();
		builder.addText("Reconnecting..."); //$NON-NLS-1$
		builder.addParagraphBreak();
		builder.addLink("Disconnect", () -> { //$NON-NLS-1$
			handleDisconnect();
		});
		builder.applyNow();
		showStyledText();
	}

	/**
	 * Pending reconnect attempts are cancelled before the disconnect call. Nothing happens when
	 * the project has no session.
	 */
	protected void handleDisconnect() {
		Optional<Session> session = SessionManager.getInstance().getFor(project);
		if (session.isPresent()) {
			session.get().clientService.cancelReconnect();
			session.get().clientService.disconnect();
		}
	}

	/**
	 * Welcome page. With connecting true it shows only a progress line. Otherwise the team mode
	 * decides the content: SSO required shows the challenge, other team states show a host button
	 * and a join-by-URL link, and with teams disabled it shows host and join buttons plus a rename
	 * link that refreshes the view once the dialog is confirmed.
	 */
	protected void renderConnect(boolean connecting) {
		StyledTextBuilder builder = new StyledTextBuilder(styledText);
		builder.addBold("Welcome to CodeTogether!"); //$NON-NLS-1$

		builder.addParagraphBreak();
		if (connecting) {
			builder.addText("Connecting to CodeTogether..."); //$NON-NLS-1$
		} else {
			TeamManager teamManager = TeamContainerManager.getInstance().getFor(project).getManager();

			if (teamManager.isEnabled()) {
				if (teamManager.getStatus() == TeamManager.TeamConnectionStatus.ssoLoginRequired) {
					renderSSOChallenge(builder, teamManager);
				} else {
					builder.addButton("Host New Session", this::executeStartSessionAction); //$NON-NLS-1$
					builder.addText(
							" : Invite other to securely code in this IDE from either the browser, or their own IDE."); //$NON-NLS-1$
					builder.addParagraphBreak();
					builder.addText("To join a session, either use the Teams area below or join "); //$NON-NLS-1$
					builder.addLink("by invite URL", this::executeJoinSessionAction); //$NON-NLS-1$
					builder.addText(" to start collaborating from this IDE."); //$NON-NLS-1$
					builder.addParagraphBreak();
					builder.addText("Source is end-to-end encrypted. "); //$NON-NLS-1$
				}
			} else {
				builder.addButton("Host New Session", this::executeStartSessionAction); //$NON-NLS-1$
				builder.addText(
						" : Invite others to securely code in this IDE from their browser, or their own IDE."); //$NON-NLS-1$
				builder.addLineBreak();
				builder.addLineBreak();

				builder.addButton("Join Remote Session", this::executeJoinSessionAction); //$NON-NLS-1$
				builder.addText(
						" : Connect to a remote session to start collaborating from inside this IDE."); //$NON-NLS-1$
				builder.addParagraphBreak();

				builder.addText("You are known as "); //$NON-NLS-1$
				builder.addLink(AuthenticationService.getInstance().getUserName("Host"), () -> { //$NON-NLS-1$
					HostNameDialog input = new HostNameDialog(
							AuthenticationService.getInstance().getUserName("Host")); //$NON-NLS-1$
					if (input.showAndGet()) {
						String userName = input.getHostName();
						AuthenticationService.getInstance().setUserName(userName);
						refreshContents();
					}
				});
				builder.addText(". Source is end-to-end encrypted. "); //$NON-NLS-1$
				builder.addParagraphBreak();

			}
		}

		builder.applyNow();

		showStyledText();
	}

	/**
	 * Adds the SSO text and a Connect button. The button opens the active connection's challenge
	 * URL in the browser, does nothing without an active connection, and logs a malformed URL.
	 */
	private void renderSSOChallenge(StyledTextBuilder builder, TeamManager teamManager) {
		builder.addText(
				"To continue using CodeTogether, you must first authenticate with your organization's single sign-on service."); //$NON-NLS-1$
		builder.addParagraphBreak();
		builder.addButton("Connect", () -> { //$NON-NLS-1$
			try {
				TeamConnection activeConnection = teamManager.getActiveConnection();
				if (activeConnection != null) {
					BrowserUtil.browse(activeConnection.getSSOChallengeURL().toURL());
				}
			} catch (MalformedURLException e) {
				CodeTogetherCore.log(e);
			}
		});
	}

	/**
	 * The action is looked up by this id and run through executeAction.
	 */
	private void executeJoinSessionAction() {
		executeAction("com.privavik.codetogether.idetoide.ui.action.JoinSessionAction"); //$NON-NLS-1$
	}

	/**
	 * Starts a session only after project indexing has finished. A 1200 ms deferred task races a
	 * smart-mode callback. If the task fires while the flag is still set, it clears the flag,
	 * blocks the later callback through shouldContinue, and shows a warning. If indexing ends
	 * first, the callback clears the flag, so the task finds nothing to do and the start action
	 * runs.
	 */
	private void executeStartSessionAction() {
		if (startSessionScheduled.get()) {
			return;
		}
		// Local to this click and shared by both callbacks, so a click that timed out can never
		// start a session later.
		AtomicBoolean shouldContinue = new AtomicBoolean(true);

		DeferredTask task = new DeferredTask() {
			@Override
			protected void run() {
				if (startSessionScheduled.get()) {
					startSessionScheduled.set(false);
					shouldContinue.set(false);
					UIUtils.readInUIAsync(() -> {
						Messages.showDialog(project,
								"You must wait for Indexing to complete before you are able to start a CodeTogether session.", //$NON-NLS-1$
								"Unable to Start Session", new String[] { "Ok" }, 0, UIUtil.getWarningIcon()); //$NON-NLS-1$ //$NON-NLS-2$
					});
				}
			}
		};
		task.schedule(1200);

		// Set before runWhenSmart, which may run its callback at once when the project is already
		// indexed, so that callback's clearing is not overwritten.
		startSessionScheduled.set(true); // cleared once indexing completes or the wait times out
		DumbService dumbService = DumbService.getInstance(project);
		dumbService.runWhenSmart(() -> {
			if (!shouldContinue.get()) {
				return;
			}
			startSessionScheduled.set(false);
			executeAction("com.privavik.codetogether.ui.action.StartSessionAction"); //$NON-NLS-1$
		});
	}

	@SuppressWarnings("unused")
	private void executeLoginAction() {
		executeAction("com.privavik.codetogether.ui.action.LoginAction"); //$NON-NLS-1$
	}

	@SuppressWarnings("unused")
	private void executeLogoutAction() {
		executeAction("com.privavik.codetogether.ui.action.LogoutAction"); //$NON-NLS-1$
	}

	/**
	 * Opens the session's invite URL in the local browser. It does nothing if not connected
	 * (getIfConnected then refreshes the view), if the URL is null, or if the URL is malformed.
	 */
	protected void executeOpenLocally() {
		getIfConnected().ifPresent(session -> {
			try {
				String inviteURL = session.clientService.getInviteURL();
				if (inviteURL != null) {
					BrowserUtil.browse(new URL(inviteURL));
				}
			} catch (MalformedURLException e) {
			}
		});
	}

	/**
	 * Copies the invite URL, sets urlCopied and refreshes so the check mark appears. A new Timer
	 * then clears the flag and refreshes again on its own thread after 3000 ms.
	 */
	protected void executeInviteAction() {
		CopyToClipboard.copyToClipboard(InviteUserAction.getInviteUrl(project));
		urlCopied = true;
		refreshContents();

		URLCopiedDialog dialog = new URLCopiedDialog();
		dialog.showAsync();

		// now set up a delayed refresh
		TimerTask delayedRefreshTask = new TimerTask() {
			@Override
			public void run() {
				urlCopied = false;
				refreshContents();

			}
		};
		Timer t = new Timer();
		t.schedule(delayedRefreshTask, 3000);
	}

	/**
	 * Runs an action by id once the data context of the focused component has resolved. The event
	 * is built in that callback, and actionPerformed is posted to the UI thread.
	 */
	protected void executeAction(String actionId) {
		DataManager.getInstance().getDataContextFromFocusAsync().then(context -> {
			DataContext data = context;
			AnActionEvent event = new AnActionEvent(null, data, "unknown", new Presentation(), //$NON-NLS-1$
					ActionManager.getInstance(), 0);
			UIUtils.runInUIAsync(() -> {
				ActionManager.getInstance().getAction(actionId).actionPerformed(event);
			});
			return data;
		});
	}

	/**
	 * Returns the project's session only when its client reports a connection. Otherwise it calls
	 * refreshContents and returns empty.
	 */
	protected Optional<Session> getIfConnected() {
		Optional<Session> session = SessionManager.getInstance().getFor(project);
		if (session.isPresent() && session.get().clientService.isConnected()) {
			return session;
		}
		refreshContents();
		return Optional.empty();
	}

	protected String nameOf(String location) {
		if (location == null || location.length() == 0)
			return null;

		try {
			String path = new URI(location).getPath();
			// A slash before a drive letter is removed because Paths.get rejects "/C:/..." on
			// Windows.
			if (path.matches("^/[A-Za-z]:.*")) { //$NON-NLS-1$
				path = path.substring(1);
			}
			return Paths.get(path).getFileName().toString();
		} catch (URISyntaxException e) {
			CodeTogetherCore.log(e);
			return null;
		}
	}

	abstract void createStopAction(StyledTextBuilder builder);

	abstract void renderCodeOnYourOwn(StyledTextBuilder builder);

	/**
	 * Builds the session page without applying it, and the caller applies the builder. Order:
	 * invite button with either the copied mark or the stop action, one block per room, a fallback
	 * on-your-own link, recently modified files when there are several participants, onboarding
	 * text when alone, then the rename link and the encryption note. participantId identifies the
	 * local user.
	 */
	protected StyledTextBuilder createCommonContent(Map<String, Participant> participants, List<Room> rooms,
			String participantId) {
		StyledTextBuilder builder = new StyledTextBuilder(styledText);

		int numParticipants = participants.size();

		builder.addButton("Copy Invite URL", this::executeInviteAction); //$NON-NLS-1$
		builder.addText("  "); //$NON-NLS-1$

		if (urlCopied) {
			builder.addGreenText(" \u2713Copied"); //$NON-NLS-1$
		} else {
			createStopAction(builder);
		}

		builder.addParagraphBreak();

		// begin first section
		boolean showedCodeTogetherHeader[] = new boolean[] { false };
		boolean showedAloneHeader[] = new boolean[] { false };

		rooms.forEach(room -> {
			boolean render = false;

			// Rooms with more than one participant go under the shared-cursor header.
			// Single-participant rooms go under the alone header.
			if (room.participants.length > 1) { // render CT section
				if (!showedCodeTogetherHeader[0]) { // time for header
					builder.addEmphasis("Coding Together"); //$NON-NLS-1$
					builder.addGrayText("  Shared Cursor"); //$NON-NLS-1$
					builder.addLineBreak();
					showedCodeTogetherHeader[0] = true;
				}

				builder.setLineIndent(lineIndent);

				// now add our companions
				String names = Arrays.asList(room.participants).stream().map(id -> participants.get(id))
						.filter(participant -> participant != null).map(participant -> {
							return participantId.equals(participant.id) ? "You" : participant.name; //$NON-NLS-1$
						}).sorted((n1, n2) -> {
							if ("You".equals(n1)) { //$NON-NLS-1$
								return -1;
							}
							if ("You".equals(n2)) { //$NON-NLS-1$
								return 1;
							}
							return n1.compareTo(n2);
						}).collect(Collectors.joining(", ")); //$NON-NLS-1$

				// The room holding the local user is plain bold. Any other room is a link that
				// moves the user into it.
				if (room.contains(participantId)) {
					builder.addBold(names);
				} else {
					builder.addBoldLink(names, () -> moveToRoom(room));
				}
				builder.addLineBreak();
				render = true;
			} else { // CA rendering
				// A single-participant room is skipped entirely when its participant is not in the
				// map.
				Participant p = participants.get(room.participants[0]);
				if (p != null) {
					if (!showedAloneHeader[0]) {
						if (showedCodeTogetherHeader[0]) { // make some space
							builder.addLineBreak();
						}
						builder.addEmphasis(canEdit() ? "Editing Alone" : "Coding Alone"); //$NON-NLS-1$ //$NON-NLS-2$
						builder.addGrayText("  Personal Cursor"); //$NON-NLS-1$
						builder.addLineBreak();
						showedAloneHeader[0] = true;

						// Added once, directly under the alone header, before the first solo
						// participant.
						renderCodeOnYourOwn(builder);
					}
					builder.setLineIndent(lineIndent);

					if (room.contains(participantId)) {
						builder.addBold(p.name);
					} else {
						builder.addBoldLink(p.name, () -> {
							moveToRoom(room);
						});
					}
					builder.addLineBreak();
					render = true;
				}
			}
			// Second-level line for each rendered room. It shows the file name, or "No open file"
			// when there is no location or no usable name, and links it only for rooms that do not
			// hold the local user.
			if (render) {
				builder.setLineIndent(lineIndent * 2);

				if (room.containsLocation()) {
					String nameOf = nameOf(room.location.location);
					if (nameOf == null) {
						builder.addText("No open file"); //$NON-NLS-1$
					} else {
						if (room.contains(participantId)) {
							builder.addText(nameOf);
						} else {
							builder.addLink(nameOf, () -> {
								openSelectedFile(room);
							});
						}
					}
				} else {
					builder.addText("No open file"); //$NON-NLS-1$
				}
				builder.addLineBreak();
			}
		});
		// end first section

		if (!showedAloneHeader[0]) {
			if (canGoAlone()) {
				builder.addEmphasis(canEdit() ? "Editing Alone" : "Coding Alone"); //$NON-NLS-1$ //$NON-NLS-2$
				builder.addLineBreak();
				builder.setLineIndent(lineIndent);
				builder.addLink(canEdit() ? "Edit on your own" : "Browse on your own", () -> { //$NON-NLS-1$ //$NON-NLS-2$
					codeAlone();
				});
				builder.addLineBreak();
			}
		}

		// section 2 and subsequent sections
		if (numParticipants > 1) {
			// Recently modified
			builder.addLineBreak();
			builder.addEmphasis("Recently Modified"); //$NON-NLS-1$
			builder.addLineBreak();
			builder.setLineIndent(lineIndent);
			renderRecentlyModified(builder);
			builder.addLineBreak();

		}

		// end sections

		// instructions while no one else has joined
		if (numParticipants <= 1) {
			builder.addLineBreak();
			builder.addText("New to CodeTogether? "); //$NON-NLS-1$
			builder.addLink("Try Locally", this::executeOpenLocally); //$NON-NLS-1$
			builder.addText("!"); //$NON-NLS-1$
			builder.addLineBreak();
		}

		builder.addLineBreak();

		// footnotes section
		if (numParticipants <= 1) {
			builder.addText(
					"Invite peers to join and code with you using their preferred IDE or any modern browser."); //$NON-NLS-1$
			builder.addParagraphBreak();
		}

		builder.addText("You are known as "); //$NON-NLS-1$
		// Unlike the rename link in renderConnect, this one also pushes the new name into the
		// session through updateParticipantName before refreshing.
		builder.addLink(AuthenticationService.getInstance().getUserName("Host"), () -> { //$NON-NLS-1$
			HostNameDialog input = new HostNameDialog(
					AuthenticationService.getInstance().getUserName("Host")); //$NON-NLS-1$
			if (input.showAndGet()) {
				String userName = input.getHostName();
				AuthenticationService.getInstance().setUserName(userName);
				updateParticipantName(userName);
				refreshContents();
			}
		});
		builder.addLineBreak();
		builder.addItalics("Source is end-to-end encrypted"); //$NON-NLS-1$
		return builder;
	}

	/**
	 * Wraps executeOpenLocally as a Runnable for callers outside this class.
	 */
	public Runnable handleOpenLocally() {
		return () -> executeOpenLocally();
	}

	@SuppressWarnings("unchecked")
	protected void setupTreeExpansion() {
		if (isExpanded(SESSION_EXPANSION)) { // expand the whole tree
			expandAllNodes(tree);
		} else {
			expandElements(PresenceViewNodes.ROOMS, PresenceViewNodes.MODIFIED);
		}

		tree.addTreeExpansionListener(new TreeExpansionListener() {

			@Override
			public void treeExpanded(TreeExpansionEvent event) {
				Object lastPathComponent = event.getPath().getLastPathComponent();
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) lastPathComponent;
				if (node != null) {
					Object nodeInfo = node.getUserObject();
					if (PresenceViewNodes.SESSION.equals(nodeInfo)) {
						rememberExpanded(SESSION_EXPANSION, true);
					}
				}
			}

			@Override
			public void treeCollapsed(TreeExpansionEvent event) {
				Object lastPathComponent = event.getPath().getLastPathComponent();
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) lastPathComponent;
				if (node != null) {
					Object nodeInfo = node.getUserObject();
					if (PresenceViewNodes.SESSION.equals(nodeInfo)) {
						rememberExpanded(SESSION_EXPANSION, false);
					}
				}
			}
		});
	}

	/**
	 * The row count is re-read after each expansion because expanding inserts child rows below,
	 * and the loop then reaches and expands those too. Example: a root with two children, each
	 * with one child, grows from 1 to 3 rows to 4 to 5 as rows 0, 1 and 3 open.
	 */
	private void expandAllNodes(JTree tree) {
		int j = tree.getRowCount();
		int i = 0;
		while (i < j) {
			tree.expandRow(i);
			i++;
			j = tree.getRowCount();
		}
	}

	/**
	 * Expands each row whose node's user object equals a given element. Rows are cast to
	 * DefaultMutableTreeNode. The countdown break leaves only the inner loop. The outer loop
	 * re-reads the row count, so child rows shown by an expansion are also checked.
	 */
	private void expandElements(Object... elements) {
		int toExpand = elements.length;

		for (int i = 0; i < tree.getRowCount(); i++) {
			TreePath pathForRow = tree.getPathForRow(i);
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) pathForRow.getLastPathComponent();
			for (Object element : elements) {
				if (element.equals(node.getUserObject())) {
					tree.expandRow(i);
					toExpand--;
					if (toExpand == 0) { // done with this loop
						break;
					}
				}
			}
		}

	}

	/**
	 * Stored as "true" or "false". isExpanded treats a missing value as "true".
	 */
	protected void rememberExpanded(String node, boolean expanded) {
		SettingsService.getInstance().storePrefToFile(node, String.valueOf(expanded));
	}

	protected boolean isExpanded(String node) {
		return Boolean.valueOf(SettingsService.getInstance().getPreference(node, "true")); //$NON-NLS-1$
	}

	/**
	 * Fingerprints each room from its participant ids, file location and last driver, then folds
	 * the rooms in list order. It stores the new value and returns true only when it differs from
	 * the last one. Example: one room with participants "a" (97) and "b" (98) gives 97*3+98 = 389,
	 * and roomsHash = (0<<1)+389 = 389.
	 */
	protected boolean haveRoomsChanged() {
		int roomsHash = 0;
		for (Room next : presenceTreeResolver.getRooms()) {
			int roomHash = 0;
			// first add up participants
			for (String part : next.participants) {
				roomHash = roomHash * 3 + part.hashCode();
			}

			if (next.location != null) {
				if (next.location.location != null) {
					roomHash = roomHash * 3 + next.location.location.hashCode();
				}
				if (next.location.lastDriver != null) {
					roomHash = roomHash * 3 + next.location.lastDriver.hashCode();
				}
			}

			roomsHash = (roomsHash << 1) + roomHash;
		}

		if (roomsHash != lastRoomsHash) {
			lastRoomsHash = roomsHash;
			return true;
		}
		return false;

	}

	/**
	 * Having no room counts as driving. A non-driver whom the resolver reports as pseudo-alone
	 * rejoins the driver. Otherwise the user moves to the first room that is not their own, or to
	 * the first room at all when they have none. If no such room exists, nothing happens.
	 */
	public void followOther() {
		Room myRoom = presenceTreeResolver.getMyRoom();
		boolean isDriving = myRoom == null || myRoom.driver().equals(presenceTreeResolver.getMyParticipantID());
		boolean pseudoAlone = presenceTreeResolver.isPseudoAlone();

		if (!isDriving && pseudoAlone) {
			rejoinDriver();
		} else {
			Optional<Room> otherRoom = new ArrayList<>(presenceTreeResolver.getRooms()).stream()
					.filter(room -> myRoom == null || !room.id.equals(myRoom.id)).findFirst();

			if (otherRoom.isPresent()) {
				moveToRoom(otherRoom.get());
			}
		}
	}

	/**
	 * myRoom is read before makeDriver. Everyone is moved into it only when more than one room
	 * exists.
	 */
	public void forceFollow() {
		List<Room> rooms = presenceTreeResolver.getRooms();
		Room myRoom = presenceTreeResolver.getMyRoom();

		makeDriver();

		if (rooms.size() > 1) { // there are others out to track
			moveEveryoneToRoom(myRoom);
		}
	}

	protected abstract void rejoinDriver();

	protected abstract void makeDriver();

	protected abstract void moveEveryoneToRoom(Room room);

	protected abstract void renderRecentlyModified(StyledTextBuilder builder);

	protected abstract void updateParticipantName(String userName);

	protected abstract void openLocation(String location, Range range);

	protected abstract void codeAlone();

	protected abstract void openSelectedFile(Room room);

	protected abstract void moveToRoom(Room room);

	public abstract boolean canGoAlone();

	public abstract boolean canEdit();

	public abstract boolean isTeamBased();

	public abstract boolean isSaaS();

	public abstract void openFileLocation(Room room);

	public abstract void openEditLocation(EditLocation location);

	public abstract void stopSharingTerminal(TerminalContext terminal);

	public abstract void focusTerminal(TerminalContext terminal);

	public abstract boolean canRequestWriteTerminal();

	public abstract void requestWriteTerminal(TerminalContext terminal);

	public abstract void startPortShare(PortDetail detail);

	public abstract void stopPortShare(PortDetail detail);

	public abstract void addPort();

	public abstract void removePort(PortDetail detail);

	public abstract void refreshPorts();

	public abstract void disconnect();

	public abstract void copyURLToClipboard();

	public abstract void showTree();

	public abstract void showStyledText();

}
