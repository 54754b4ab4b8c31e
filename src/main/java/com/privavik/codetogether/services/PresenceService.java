/*
 * Keeps the session's participant list and a most-recent-first history of edit locations, and
 * shows the time-limit countdown notices and session-ended dialogs. init ties the service to a
 * backend connection, loads the participants asynchronously and registers a file-system listener
 * that keeps the history in step with deletes and moves; dispose unregisters that listener.
 * Incremental participant changes are ignored until the first full load has filled the map. Reads
 * and writes of the map are guarded by the instance lock, and listeners receive a snapshot array.
 * The edit history is one shared list handed directly to callers and listeners.
 */
package com.privavik.codetogether.services;

import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.IParticipants;
import com.privavik.codetogether.apis.IPresenceService;
import com.privavik.codetogether.apis.structs.EditLocation;
import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.ui.AuthenticationService;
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
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Action;

import org.jetbrains.annotations.NotNull;

public class PresenceService implements IPresenceService {

	private Session session;
	
	private IParticipants participantsService;
	/**
	 * Null until the first getParticipants reply arrives. It is keyed by id in a TreeMap, so
	 * snapshots come out ordered by id.
	 */
	private Map<String, Participant> participants;
	
	private final Set<IParticipantsListener> participantsListeners = 
			Collections.synchronizedSet(new HashSet<IParticipantsListener>());
	
	/**
	 * Set by trackEdittingActivity and cleared by the next trackEdittingLocation, so one edit
	 * admits at most one ranged location.
	 */
	private String lastEditURI;
	/**
	 * Newest first, at most one entry per uri, capped at 10 entries.
	 */
	private final LinkedList<EditLocation> editHistory = 
			new LinkedList<EditLocation>();
	private final Set<IEditHistoryListener> editHistoryListeners = Collections.synchronizedSet(new HashSet<IEditHistoryListener>());
	
	private VirtualFileListener virtualFileListener;
	private IBackendConnection connection;
	
	@Override
	public void init(IBackendConnection connection) {
		this.connection = connection;
		session = SessionManager.getInstance().getFor(connection);
		// Resolved here because the session-ended dialogs read teamContainer later, so init must
		// run before any time-limit callback.
		teamContainer = TeamContainerManager.getInstance().getFor(session.project);
		// participantsService stays null until this future completes.
		connection
			.getService(IParticipants.class)
			.thenAccept(s -> {
				participantsService = s;
				refreshParticipants();
			});
		virtualFileListener = new VirtualFileListener() {
			@Override
			public void fileDeleted(@NotNull VirtualFileEvent event) {
				// Files outside the session's modules map to null and are ignored. Listeners are
				// notified only if at least one entry was actually removed.
				String removedUri = session.modules.toURI(event.getFile());
				if (removedUri != null && editHistory.removeIf(location -> location.uri.equals(removedUri))) {
					editHistoryListeners.forEach(e -> e.historyChanged(editHistory));
				}
			}

			@Override
			public void fileMoved(@NotNull VirtualFileMoveEvent event) {
				String oldParentUri = session.modules.toURI(event.getOldParent());
				if (oldParentUri == null) {
					return;
				}
				// The file no longer sits under its old parent, so its old URI is rebuilt from the
				// old parent URI plus the file name, e.g. ".../src" + "/" + "A.java".
				String oldUri = oldParentUri + "/" + event.getFileName();
				String newUri = session.modules.toURI(event.getFile());
				if (newUri == null) {
					return;
				}
				// Only the first match is rewritten, which is enough because trackEdittingLocation
				// keeps one entry per uri.
				editHistory.stream().filter(
						l -> l.uri.equals(oldUri)).findFirst().ifPresent(location -> {
							location.uri = newUri;
							editHistoryListeners.forEach(e -> e.historyChanged(editHistory));
						});
			}
		};
		LocalFileSystem.getInstance().addVirtualFileListener(virtualFileListener);
		// Reset so that a new session shows the minute countdown again after an earlier "Hide".
		hideTimeRemaining = false;
	}
	
	@Override
	public void dispose() {
		// Null after a first dispose, so a second call does nothing.
		if (virtualFileListener != null) {
			LocalFileSystem.getInstance().removeVirtualFileListener(virtualFileListener);
			virtualFileListener = null;
		}
	}

	@Override
	public void sessionStateChanged(boolean active) {
	}

	@Override
	public void sessionExpired() {
		session.clientService.disconnect();
	}
	
	@Override
	public synchronized void participantsChanged(Participant[] changed, String[] removed) {
		if (participants == null) {
			//not yet loaded; let it load first
			return;
		}
		// Removals are applied before changes, so an id listed in both ends up present with its
		// changed value.
		if (removed != null) {
			participants.keySet().removeAll(Arrays.asList(removed));
		}
		for (Participant next : changed) {
			participants.put(next.id, next);
		}
		notifyParticipants();
	}

	/**
	 * Builds a whole new map and swaps it in under the instance lock, replacing the old map rather
	 * than merging into it. Listeners are notified after the lock is released.
	 */
	protected void refreshParticipants() {
		participantsService.getParticipants(session.uuid).thenAccept(loadedParticipants -> {
			synchronized (PresenceService.this) {
				Map<String, Participant> newParticipants = new TreeMap<String, Participant>();
				for (Participant next : loadedParticipants) {
					newParticipants.put(next.id, next);
				}
				participants = newParticipants;
			}
			notifyParticipants();
		});
	}

	@Override
	public void trackEdittingActivity(String uri) {
		lastEditURI = uri;
	}

	@Override
	public void trackEdittingLocation(String uri, Range range) {
		// a location without a range is always recorded; otherwise only right after an edit in the same uri
		if (range != null && (lastEditURI == null || !lastEditURI.equals(uri))) {
			return;
		}
		lastEditURI = null;
		// If the newest entry already has this uri, it is updated in place, and a null range keeps
		// its old range. Otherwise a new entry goes to the front.
		if (!editHistory.isEmpty() && editHistory.get(0).uri.equals(uri)) {
			if (range != null) {
				EditLocation edit = editHistory.get(0);
				edit.range = range;
			}
		} else {
			EditLocation edit = new EditLocation();
			edit.uri = uri;
			edit.range = range;
			// Drops any older entry for the same uri first, so a revisited file moves to the front
			// instead of appearing twice.
			editHistory.removeIf(location -> location.uri.equals(edit.uri));
			editHistory.addFirst(edit);
			// Maximum 10 edit locations
			while (editHistory.size() > 10) {
				editHistory.removeLast();
			}
		}
		// Listeners are notified even when nothing changed, e.g. a null range on the uri already
		// at the front.
		for (IEditHistoryListener next : editHistoryListeners) {
			next.historyChanged(editHistory);
		}
	}

	@Override
	public List<EditLocation> getEditHistory() {
		// Returns the live list, not a copy, so callers see later changes.
		return editHistory;
	}

	@Override
	public void addEditHistoryListener(IEditHistoryListener listener) {
		editHistoryListeners.add(listener);
	}

	@Override
	public void removeEditHistoryListener(IEditHistoryListener listener) {
		editHistoryListeners.remove(listener);
	}

	@Override
	public void addParticipantsListener(IParticipantsListener listener) {
		participantsListeners.add(listener);
	}

	@Override
	public void removeParticipantsListener(IParticipantsListener listener) {
		participantsListeners.remove(listener);
	}

	@Override
	public synchronized Participant[] getParticipants() {
		if (participants == null) {
			return new Participant[0];
		}
		return participants.values().toArray(new Participant[participants.size()]);
	}

	@Override
	public synchronized Participant getParticipantByID(String id) {
		if (participants == null) {
			return null;
		}
		return participants.get(id);
	}

	public void notifyParticipants() {
		// Takes the snapshot under the instance lock first. It then iterates while holding the
		// synchronized set's own lock, which iteration over a synchronizedSet requires.
		Participant[] loadedArray = getParticipants();
		synchronized (participantsListeners) {
			for (IParticipantsListener next : participantsListeners) {
				next.participantsChanged(loadedArray);
			}
		}
	}

	@Override
	public void registerParticipant(Participant participant) {
		participantsService.registerParticipant(participant);
	}

	@Override
	public CompletableFuture<Void> updateParticipantName(String id,
			String session, String name) {
		return participantsService.updateParticipantName(id, session, name);
	}


	private TeamContainer teamContainer;
	private Notification notification;

	@Override
	public void anonymousTimelimitReached() {
		// Tells the feedback service to skip its next feedback request.
		FeedbackService.getInstance().setIgnoreNextFeedbackRequest(true);
		// Any open countdown notice is expired before the dialog appears, so the two do not show
		// at the same time.
		UIUtils.runInUIAsync(() -> {
			if (notification != null && !notification.isExpired()) {
				notification.expire();
			}
			// The holder lets the link callbacks reach the dialog object while it is still being
			// constructed. By the time a link is clicked, the reference has been set.
			final AtomicReference<StyledTextDialog> dialog = new AtomicReference<StyledTextDialog>();
			dialog.set(new StyledTextDialog("CodeTogether Session Ended") {
				@Override
				protected void createContent(StyledTextBuilder builder) {
				    builder.addText("This 45 minute CodeTogether session has ended. You are using ");
				    builder.addText("CodeTogether anonymously; to get more time, simply register on ");
				    builder.addLink("collab-vendor.example", () -> {
				    	dialog.get().close(-1);
				    	try {
							BrowserUtil.browse(new URL("https://www.collab-vendor.example/gJSN"));
						} catch (MalformedURLException e) {
						}
					});
					builder.addText(" for free, or start a new free session.");
					addTeamsUpsell(dialog, builder);
				    setCancelButtonText("Close");
				    setOKButtonText("Register/Login");
				}

				@Override
				protected @NotNull Action[] createActions() {
					return new Action[] {getOKAction(), getCancelAction()};
				}
			});
			// Choosing OK starts authentication. Closing the dialog does nothing further.
			dialog.get().showAsync().thenAccept(result -> {
				if (dialog.get().isOK()) {
					AuthenticationService.getInstance().authenticate(false);
				}
			});
		});
	}

	@Override
	public void registeredTimelimitReached() {
		FeedbackService.getInstance().setIgnoreNextFeedbackRequest(true);
		UIUtils.runInUIAsync(() -> {
			if (notification != null && !notification.isExpired()) {
				notification.expire();
			}

			// The renewal link is used only when the Pro level is Expired and a renewal URL
			// exists. Otherwise the purchase page is used.
			boolean expired = AuthenticationService.getInstance().getProDetected() == AuthenticationService.ProLevel.Expired;
			String expiredURL = AuthenticationService.getInstance().getProRenewal();
			final String url;
			if (expired && expiredURL != null) {
				url = expiredURL;
			} else {
				url = "https://www.collab-vendor.example/DRsh/buy-pro/";
			}
			final AtomicReference<StyledTextDialog> dialog = new AtomicReference<StyledTextDialog>();
			dialog.set(new StyledTextDialog("CodeTogether Session Ended") {
				@Override
				protected void createContent(StyledTextBuilder builder) {
					builder.addText("This 60 minute CodeTogether session has ended. You can unlock ");
					builder.addText("unlimited duration sessions and up to 50 guests by ");
					builder.addText(expired ? "renewing " : "signing up for ");
					builder.addLink("CodeTogether Pro", () -> {
						dialog.get().close(-1);
						try {
				        	BrowserUtil.browse(new URL(url));
						} catch (MalformedURLException e) {
						}
					});
					builder.addText(", or start a new free session.");
					addTeamsUpsell(dialog, builder);
					setOKButtonText(expired ? "Renew Pro" : "Get Pro");
					setCancelButtonText("Close");
				}

				@Override
				protected @NotNull Action[] createActions() {
					return new Action[] {getOKAction(), getCancelAction()};
				}
			});
			// The OK button opens the team create-or-renew link. The Pro URL chosen above is
			// reached only through the inline link.
			dialog.get().showAsync().thenAccept(result -> {
				if (dialog.get().isOK()) {
					try {
						BrowserUtil.browse(new URL(teamContainer.getManager().getCreateOrRenewTeamLink()));
					} catch (MalformedURLException e) {
					}
				}
			});
		});		
	}

	protected void addTeamsUpsell(AtomicReference<StyledTextDialog> dialog, StyledTextBuilder builder) {
		builder.addParagraphBreak();
		// The team offer is added only when no team is active. Its wording depends on whether an
		// expired team exists.
		if (!teamContainer.getManager().hasActiveTeams()) {
			builder.addText(teamContainer.getManager().hasExpiredTeam() ? "Renew your " : "Alternatively, create a ");
			builder.addLink("CodeTogether Team", () -> {
				dialog.get().close(-1);
				try {
					BrowserUtil.browse(new URL(teamContainer.getManager().getCreateOrRenewTeamLink()));
				} catch (MalformedURLException e) {
				}
			});
			builder.addText(" now for unlimited duration sessions.");
		}
	}

	/**
	 * Starts at 0. A warning carrying the same secondsLeft as the previous one returns early, so
	 * the same notice is not raised again.
	 */
	private int lastTimeLeft;
	private boolean hideTimeRemaining;

	@Override
	public void timeLimitWarning(String message) {
	}

	@Override
	public void timeLimitWarningV2(String message, int secondsLeft, String limit) {
		// Keep track of license state.
		session.setSaasLicenseState(message);
		if (secondsLeft == lastTimeLeft) {
			return;
		}
		lastTimeLeft = secondsLeft;
		String popupMessage;
		if (limit.equals("anonymous")) {
			popupMessage = "You are using CodeTogether anonymously; to get more time, simply " +
					"register an account for free or start a new free session when this one expires.";
		} else {
			popupMessage = "You can unlock unlimited duration sessions and up to 50 guests by signing up for " +
					"CodeTogether Pro, or start a new free session when this one expires.";
		}
		// Under a minute, a notice is always shown, ignoring Hide, and it has no buttons. Its
		// title is fixed, so 45 seconds left still reads "30 Seconds Left".
		if (secondsLeft < 60) {
			if (notification != null && !notification.isExpired()) {
				notification.expire();
			}
			notification = CodeTogetherNotifier.showConfirm("30 Seconds Left", popupMessage, session.project, new String[0], new Runnable[0]);
		} else if (!hideTimeRemaining) {
			// E.g. 150 seconds gives 2.5, floored to 2, giving "2 Minutes Left". Anything from 60
			// to 119 gives "1 Minute Left".
			int minutes = (int)Math.floor(secondsLeft / 60d);
			String title;
			if (minutes == 1) {
				title = "1 Minute Left";
			} else {
				title = minutes + " Minutes Left";
			}
			String[] options = new String[] {
					"Hide"
			};
			// Hide suppresses the minute-level notices until the next init, but not the final
			// under-a-minute notice.
			Runnable[] actions = new  Runnable[] {
					() -> {
					hideTimeRemaining = true;
					if (notification != null && !notification.isExpired()) {
						notification.expire();
					}
				}
			};
			notification = CodeTogetherNotifier.showConfirm(
					title, popupMessage, session.project, options, actions);
		}
	}
}
