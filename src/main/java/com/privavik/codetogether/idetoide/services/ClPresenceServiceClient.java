/*
 * Keeps a guest's client-side view of a shared coding session: the participant map, a
 * most-recent-first list of edited files, and the end-of-session and time-limit notices shown to
 * the user. init must run first. It binds the connection, session and team container, loads
 * participants and recently modified files from backend services without blocking, and registers a
 * file listener that keeps history entries in step with deletes and moves. Server callbacks and
 * local edit tracking update this state, then hand listeners the whole participant array or the
 * history list itself. dispose unregisters the file listener.
 */
package com.privavik.codetogether.idetoide.services;

import com.privavik.codetogether.apis.structs.EditLocation;
import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.idetoide.apis.IClBackendConnection;
import com.privavik.codetogether.idetoide.apis.IClPresenceService;
import com.privavik.codetogether.idetoide.apis.IClPresenceServiceClient;
import com.privavik.codetogether.idetoide.apis.IClSessionStateService;
import com.privavik.codetogether.idetoide.apis.SessionState;
import com.privavik.codetogether.idetoide.filesystem.SessionFileSystem;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.idetoide.ui.action.JoinSessionAction;
import com.privavik.codetogether.ui.dialog.FeedbackService;
import com.privavik.codetogether.ui.teams.services.TeamContainer;
import com.privavik.codetogether.ui.teams.services.TeamContainerManager;
import com.privavik.codetogether.ui.util.StyledTextBuilder;
import com.privavik.codetogether.ui.visuals.StyledTextDialog;
import com.privavik.codetogether.util.CodeTogetherNotifier;
import com.privavik.codetogether.util.UIUtils;
import com.privavik.eclipse.lsp4j.Range;
import com.intellij.ide.BrowserUtil;
import com.intellij.notification.Notification;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Action;

import org.jetbrains.annotations.NotNull;

public class ClPresenceServiceClient implements IClPresenceServiceClient {
	/**
	 * Participants keyed by id; an incoming participant with a known id replaces the stored
	 * object.
	 */
	private final Map<String, Participant> participants = new HashMap<String, Participant>();

	private IClBackendConnection connection;
	private ClSession session;
	/**
	 * Set by trackEditingActivity and consumed by trackEditingInternal: a local edit location is
	 * recorded only when its URI matches this value, which is then cleared so one activity admits
	 * one location.
	 */
	private String lastEditURI;
	/**
	 * Newest first; trackEditingInternal trims it to 10 entries and keeps one entry per URI.
	 * Listeners and getEditHistory receive this live list, not a copy.
	 */
	private final LinkedList<EditLocation> editHistory = new LinkedList<EditLocation>();
	/**
	 * Synchronized sets allow listeners to be added from any thread; iterating such a set is only
	 * guarded when the caller locks on it, as notifyParticipantsChanged does.
	 */
	private final Set<IClEditHistoryListener> editHistoryListeners = Collections
			.synchronizedSet(new HashSet<IClEditHistoryListener>());
	private final Set<IClParticipantsListener> participantsListeners = Collections
			.synchronizedSet(new HashSet<IClParticipantsListener>());
	private VirtualFileListener virtualFileListener;
	private TeamContainer teamContainer;
	/**
	 * Makes the generic "session ended" dialog appear at most once; the time-limit handlers also
	 * set it so their own dialog is not followed by the generic one.
	 */
	private boolean endSessionDisplayed;
	/**
	 * Seconds left at the last warning; a repeated warning with the same value is ignored.
	 */
	private int lastTimeLeft;
	/**
	 * Currently shown time warning, expired before a replacement or an end dialog is shown.
	 */
	private Notification notification;
	/**
	 * Set by the "Hide" action; suppresses the minute warnings but not the final under-60-second
	 * one.
	 */
	private boolean hideTimeRemaining;

	@Override
	public void init(IClBackendConnection connection) {
		this.connection = connection;
		session = ClSessionManager.getInstance().getFor(connection);
		teamContainer = TeamContainerManager.getInstance().getFor(session.project);

		// Both calls complete asynchronously, and participants loaded here are stored without
		// notifying participant listeners.
		connection.getService(IClPresenceService.class).thenAccept(p -> {
			p.getParticipants(session.uuid).thenAccept(p1 -> {
				for (Participant loadedParticipant : p1) {
					participants.put(loadedParticipant.id, loadedParticipant);
				}
			});
		});

		virtualFileListener = new VirtualFileListener() {
			@Override
			public void fileDeleted(@NotNull VirtualFileEvent event) {
				// toURI yields null for files outside the session, and such deletions are ignored.
				String removedUri = session.toURI(event.getFile());
				if (removedUri != null) {
					// removeIf returns true only if an entry was removed, so listeners hear only
					// about real changes.
					if (editHistory.removeIf(l -> l.uri.equals(removedUri))) {
						editHistoryListeners.forEach(l -> l.historyChanged(editHistory));
					}
				}
			}

			@Override
			public void fileMoved(@NotNull VirtualFileMoveEvent event) {
				String oldParentUri = session.toURI(event.getOldParent());
				if (oldParentUri == null)
					return;
				// The old URI is rebuilt from the old parent and the file name because
				// event.getFile() already refers to the new location.
				String oldUri = oldParentUri + "/" + event.getFileName();
				String newUri = session.toURI(event.getFile());
				if (newUri == null)
					return;

				editHistory.stream().filter(l -> l.uri.equals(oldUri)).findFirst().ifPresent(l -> {
					l.uri = newUri;
					editHistoryListeners.forEach(rl -> rl.historyChanged(editHistory));
				});

			}
		};
		SessionFileSystem.getInstance().addVirtualFileListener(virtualFileListener);

		connection.getService(IClSessionStateService.class).thenAccept(s -> {
			s.getRecentlyModified().thenAccept(rmr -> {
				// The server's list replaces any locally gathered history; a null modifiedFiles
				// leaves the history empty, and listeners are still notified.
				editHistory.clear();
				if (rmr.modifiedFiles != null) {
					editHistory.addAll(Arrays.asList(rmr.modifiedFiles));
				}
				for (IClEditHistoryListener listener : editHistoryListeners) {
					listener.historyChanged(editHistory);
				}
			});
		});
		hideTimeRemaining = false;
	}

	@Override
	public void dispose() {
		SessionFileSystem.getInstance().removeVirtualFileListener(virtualFileListener);
	}

	@Override
	public void sessionStateChanged(int state) {
		// Only the ENDED state is handled; every other state is ignored.
		SessionState sessionState = SessionState.byValue(state);
		if (sessionState == SessionState.ENDED) {
			if (session.clientService.isConnected())
				session.clientService.disconnect();
			ClSessionManager.getInstance().notifyStateChanged(session.uuid, sessionState);
			if (!endSessionDisplayed) {
				endSessionDisplayed = true;
				// Runs later on the UI thread, by which time the project may already be closed or
				// disposed, hence the check.
				ApplicationManager.getApplication().invokeLater(() -> {
					if (session.project == null || session.project.isDisposed()) {
						return;
					}
					Messages.showDialog(session.project,
							"The active CodeTogether session you are connected to has ended.\n\n"
									+ "To work together again, either host a new session or join another peer's session.",
							"CodeTogether Session Ended", new String[] { "Close Project" }, 0,
							Messages.getInformationIcon());
					// The dialog offers a single button, so the project is closed once it is
					// dismissed.
					UIUtils.writeInUIAsync(() -> JoinSessionAction.closeProject(session.project));
				});
			}
		}
	}

	@Override
	public Participant getParticipantByID(String id) {
		return participants.get(id);
	}

	@Override
	public void participantsChanged(Participant[] changed, String[] removed) {
		if (participants == null)
			return;
		// Removals are applied before updates, so an id present in both arrays ends up stored with
		// its new value.
		if (removed != null)
			participants.keySet().removeAll(Arrays.asList(removed));
		for (Participant p : changed) {
			participants.put(p.id, p);
		}
		notifyParticipantsChanged();
	}

	@Override
	public void anonymousTimelimitReached() {
		FeedbackService.getInstance().setIgnoreNextFeedbackRequest(true);
		// Prevents sessionStateChanged from showing its own ended dialog after this one.
		endSessionDisplayed = true;
		UIUtils.runInUIAsync(() -> {
			if (notification != null && !notification.isExpired()) {
				notification.expire();
			}
			// The link callbacks run after construction and need the dialog they belong to; the
			// reference is filled before any callback can fire.
			AtomicReference<StyledTextDialog> dialog = new AtomicReference<StyledTextDialog>();
            dialog.set(new StyledTextDialog("CodeTogether Session Ended") {
				@Override
				protected void createContent(StyledTextBuilder builder) {
					builder.addText("This 45 minute CodeTogether session has ended. The host is using ");
					builder.addText("CodeTogether anonymously; to get more time, simply ask the host to ");
					builder.addText("register on ");
					builder.addLink("pairing-tool.example", () -> {
						// The dialog is closed with -1 before the browser opens.
						dialog.get().close(-1);
						try {
							BrowserUtil.browse(new URL("https://www.pairing-tool.example/gJSN"));
						} catch (MalformedURLException e) {
						}
					});
					builder.addText(" for free, or start a new free session.");
					addTeamsUpsell(dialog, builder);
					setOKButtonText("Close Project");
				}

				@Override
				protected Action @NotNull [] createActions() {
					// Only the OK action is offered, so "Close Project" is the sole button.
					return new Action[] { getOKAction() };
				}

			});
			// The project is closed whatever result the dialog returns.
			dialog.get().showAsync().thenAccept(r -> {
				UIUtils.writeInUIAsync(() -> JoinSessionAction.closeProject(session.project));
			});
		});
	}

	@Override
	public void registeredTimelimitReached() {
		FeedbackService.getInstance().setIgnoreNextFeedbackRequest(true);
		endSessionDisplayed = true;
		UIUtils.runInUIAsync(() -> {
			if (notification != null && !notification.isExpired()) {
				notification.expire();
			}
			AtomicReference<StyledTextDialog> dialog = new AtomicReference<StyledTextDialog>();
			dialog.set(new StyledTextDialog("CodeTogether Session Ended") {
				@Override
				protected void createContent(StyledTextBuilder builder) {
					builder.addText("This 60 minute CodeTogether session has ended. The host can unlock ");
					builder.addText(
							"unlimited duration sessions and up to 50 guests by signing up for CodeTogether Pro");
					builder.addText(", or start a new free session.");
					addTeamsUpsell(dialog, builder);
					setOKButtonText("Close Project");
				}

				@Override
				protected Action @NotNull [] createActions() {
					return new Action[] { getOKAction() };
				}
			});
			dialog.get().showAsync().thenAccept(r -> {
				UIUtils.writeInUIAsync(() -> JoinSessionAction.closeProject(session.project));
			});
		});
	}

	/**
	 * Without active teams, offers a link to create a team, or to renew one if an expired team
	 * exists; with active teams, suggests inviting the host instead.
	 */
	protected void addTeamsUpsell(AtomicReference<StyledTextDialog> dialog, StyledTextBuilder builder) {
		builder.addParagraphBreak();
		if (!teamContainer.getManager().hasActiveTeams()) {
			builder.addText(teamContainer.getManager().hasExpiredTeam() ? "Renew your " : "Alternatively, create a ");
			builder.addLink("CodeTogether Team", () -> {
				dialog.get().close(-1);
				try {
					BrowserUtil.browse(new URL(teamContainer.getManager().getCreateOrRenewTeamLink()));
				} catch (MalformedURLException ex) {
				}
			});
			builder.addText(" now for unlimited duration sessions.");
		} else {
			builder.addText("Why not invite the host to your CodeTogether Team so they can also ");
			builder.addText("benefit from unlimited duration sessions?");
		}
	}

	@Override
	public void timeLimitWarning(String message) {
		// no-op
	}

	@Override
	public void timeLimitWarningV2(String message, int timeLeft, String limit) {
		// The license state is updated on every call, including repeats that the check below
		// skips.
		session.setSaasLicenseState(message);
		// Example: two warnings with timeLeft 300 produce one notification; a following 240
		// produces another.
		if (timeLeft != lastTimeLeft) {
			lastTimeLeft = timeLeft;
			String popupMessage;
			if (limit.equals("anonymous")) {
				popupMessage = "The host is using CodeTogether anonymously; to get more"
						+ " time, simply ask the host to register for free or to start a new free session when this one expires.";
			} else {
				popupMessage = "The host can unlock unlimited duration sessions and"
						+ " up to 50 guests by signing up for CodeTogether Pro, or start a new free"
						+ " session when this one expires.";
			}
			// Under one minute the final notice is always shown, even after "Hide", with a fixed
			// title and no buttons.
			if (timeLeft < 60) {
				if (notification != null && !notification.isExpired()) {
					notification.expire();
				}
				notification = CodeTogetherNotifier.showConfirm("30 Seconds Left", popupMessage, session.project,
						new String[] {}, new Runnable[] {});

			} else if (!hideTimeRemaining) {
				// Rounds down to whole minutes: timeLeft 150 gives 2 ("2 Minutes Left"), and 119
				// gives 1 ("1 Minute Left").
				int remaining = (int) Math.floor(timeLeft / 60.0);
				String title;
				if (remaining == 1) {
					title = "1 Minute Left";
				} else {
					title = remaining + " Minutes Left";
				}
				String options[] = new String[] { "Hide" };
				// "Hide" silences later minute warnings and closes the current one.
				Runnable runnables[] = new Runnable[] { () -> {
					hideTimeRemaining = true;
					if (notification != null && !notification.isExpired()) {
						notification.expire();
					}
				} };
				
				notification = CodeTogetherNotifier.showConfirm(title, popupMessage, session.project,options, runnables);
			}
		}
	}

	private void notifyParticipantsChanged() {
		// The snapshot is taken before locking the listener set, so listeners get an array
		// unaffected by later map changes.
		final Participant[] loadedArray = getParticipants();

		synchronized (participantsListeners) {
			for (IClParticipantsListener participantsListener : participantsListeners) {
				participantsListener.participantsChanged(loadedArray);
			}
		}
	}

	@Override
	public synchronized Participant[] getParticipants() {
		if (participants == null)
			return new Participant[0];
		return participants.values().toArray(new Participant[participants.size()]);
	}

	@Override
	public void trackEditingActivity(String uri) {
		lastEditURI = uri;
	}

	@Override
	public void trackEditingRemote(String uri, Range range) {
		trackEditingInternal(uri, range, true);
	}

	@Override
	public void trackEditingLocation(String uri, Range range) {
		trackEditingInternal(uri, range, false);
	}

	public void trackEditingInternal(String uri, Range range, boolean remote) {
		// Remote edits are always recorded; a local location counts only right after
		// trackEditingActivity for the same URI. Example: activity on "a", then location on "b" is
		// ignored and "a" stays pending.
		if (remote || (lastEditURI != null && lastEditURI.equals(uri))) {
			lastEditURI = null;

			// A new file moves to the front: its older entry is dropped and the list is cut to 10.
			// Example: [A,B,C] and an edit in C gives [C,A,B].
			if (editHistory.isEmpty() || !editHistory.get(0).uri.equals(uri)) {
				EditLocation edit = new EditLocation();
				edit.uri = uri;
				edit.range = range;
				editHistory.removeIf(entry -> entry.uri.equals(edit.uri));
				editHistory.addFirst(edit);
				while (editHistory.size() > 10) {
					editHistory.removeLast();
				}
			} else if (range != null) {
				EditLocation edit = editHistory.get(0);
				edit.range = range;
			}

			// Listeners are notified even when only the range of the front entry changed.
			for (IClEditHistoryListener editHistoryListener : editHistoryListeners) {
				editHistoryListener.historyChanged(editHistory);
			}
		}
	}

	@Override
	public List<EditLocation> getEditHistory() {
		return editHistory;
	}

	@Override
	public void addEditHistoryListener(IClEditHistoryListener listener) {
		editHistoryListeners.add(listener);
	}

	@Override
	public void removeEditHistoryListener(IClEditHistoryListener listener) {
		editHistoryListeners.remove(listener);
	}

	@Override
	public void addParticipantsListener(IClParticipantsListener listener) {
		participantsListeners.add(listener);
	}

	@Override
	public void removeParticipantsListener(IClParticipantsListener listener) {
		participantsListeners.remove(listener);
	}
}
