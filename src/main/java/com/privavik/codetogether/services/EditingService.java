/*
 * Connects an IntelliJ project to a shared editing session: it applies remote text patches to
 * documents with fuzzy matching, follows the driving participant's room location by opening,
 * scrolling and selecting editors, and handles remote format, save and close requests. uriToEditor
 * caches one EditorHandle per URI, and runInEditor queues work on a handle and runs it on the UI
 * thread with handlingEvent set, so emit and allowRelayingOfChange can tell remote-driven changes
 * from local ones. init must run first; it wires services that arrive asynchronously from the
 * connection, so several fields stay null until their futures complete. lastRemoteRevealExpiresAt
 * opens a short window after a remote-driven reveal during which triggerBackoff ignores local
 * non-driver activity.
 */
package com.privavik.codetogether.services;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.IEditingEvents;
import com.privavik.codetogether.apis.IEditingService;
import com.privavik.codetogether.apis.IFileEditService;
import com.privavik.codetogether.apis.IFileSystem;
import com.privavik.codetogether.apis.IMarkerEvents;
import com.privavik.codetogether.apis.IParticipants;
import com.privavik.codetogether.apis.IPresenceService;
import com.privavik.codetogether.apis.IRoomService;
import com.privavik.codetogether.apis.ITestEventService;
import com.privavik.codetogether.apis.structs.RevisionId;
import com.privavik.codetogether.apis.structs.Room;
import com.privavik.codetogether.apis.structs.RoomLocation;
import com.privavik.codetogether.apis.structs.TextDocumentContentChangeResult;
import com.privavik.codetogether.apis.structs.TextDocumentContentChangeResult.ChangeApplied;
import com.privavik.codetogether.idetoide.util.ClEditorLookup;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.test.TestsMonitor;
import com.privavik.codetogether.ui.SessionPermissions;
import com.privavik.codetogether.ui.editor.EmptyEditor;
import com.privavik.codetogether.ui.teams.services.TeamContainer;
import com.privavik.codetogether.ui.teams.services.TeamContainerManager;
import com.privavik.codetogether.ui.visuals.AnnotationsHandler;
import com.privavik.codetogether.ui.visuals.DriverShellTracker;
import com.privavik.codetogether.ui.visuals.EditorEnhancerManager;
import com.privavik.codetogether.ui.visuals.PseudoAloneManager;
import com.privavik.codetogether.util.DiffMatchPatch;
import com.privavik.codetogether.util.DiffMatchPatch.MatchResult;
import com.privavik.codetogether.util.DiffMatchPatch.Patch;
import com.privavik.codetogether.util.DiffMatchPatch.Text;
import com.privavik.codetogether.util.DocumentTextWrapper;
import com.privavik.codetogether.util.DocumentTextWrapper.DoReplaceResult;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.codetogether.util.EditorUtils.ActivationMonitor;
import com.privavik.codetogether.util.LSPContextUtils;
import com.privavik.codetogether.util.RevisionManager;
import com.privavik.codetogether.util.UIUtils;
import com.privavik.eclipse.lsp4j.CallHierarchyItem;
import com.privavik.eclipse.lsp4j.Location;
import com.privavik.eclipse.lsp4j.PositionContext;
import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.TextDocumentPositionParams;
import com.privavik.eclipse.lsp4j.TextEdit;
import com.privavik.eclipse.lsp4j.TypeHierarchyItem;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.EditorsSplitters;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.LineSeparator;

import java.awt.Component;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class EditingService implements IEditingService, IRoomService.IRoomLocationListener {

	private static final String UNIX_SEPARATOR = LineSeparator.LF.getSeparatorString();

	/**
	 * Per-URI editor state, always read or written under the handle's own lock. While
	 * processingEdit is true, runInEditor only queues new work onto pendingRun and returns; patch
	 * clears the flag in its finally block. closeWhenDeactivated and modifiedDuringSession
	 * together decide whether this service may close the editor on its own: it closes only when
	 * the first is true and the second is false.
	 */
	public static class EditorHandle {
		public boolean processingEdit;
		public TextEditor editor;
		/**
		 * Synchronized because work is added from calling threads and drained on the UI thread in
		 * runInEditor.
		 */
		public List<RunOnEditor> pendingRun = Collections.synchronizedList(new ArrayList<>());
		public boolean closeWhenDeactivated = false;
		public boolean modifiedDuringSession = false;
	}

	/**
	 * Keyed by the URI strings produced by session.modules; an entry is removed when its file
	 * closes (EditorListener) or when runInEditor finds its editor disposed or pointing at a
	 * different file.
	 */
	private final Map<String, EditorHandle> uriToEditor = Collections.synchronizedMap(new HashMap<>());

	private final FileEditorManagerListener editorListener = new EditorListener();
	/**
	 * True while a runInEditor task runs on the UI thread; emit drops events during that time, and
	 * allowRelayingOfChange returns its inverse.
	 */
	private boolean handlingEvent;
	private Session session;
	private EditorMonitor editorsMonitor;
	private IEditingEvents eventEmitter;
	private MarkerMonitor markersMonitor;
	private TestsMonitor testsMonitor;
	private IPresenceService presenceService;
	private RevisionManager revisionManager;
	private IParticipants participantsService;
	private IBackendConnection connection;
	private ActivationMonitor virtualFileMonitor;
	private IRoomService roomService;
	private IFileEditService editService;
	/**
	 * URIs that have already received a patch; only the first patch for a URI may activate its
	 * editor.
	 */
	private Set<String> activated = new HashSet<String>();
	private AnnotationsHandler annotationsHandler;
	private PseudoAloneManager pseudoAlone;
	private EditorEnhancerManager editorEnhancer;
	/**
	 * Time in epoch milliseconds until which triggerBackoff ignores non-driver events; set to now
	 * plus 500 or 750 ms after a remote selection, a line-count change, an open or an activation.
	 */
	private long lastRemoteRevealExpiresAt = 0L;
	private TeamContainer teamContainer;
	private DriverShellTracker shellTracker;
	/**
	 * Id of the last room seen containing the host; moving to a different room resets the
	 * PseudoAloneManager backoff.
	 */
	private String lastMyRoom;
	
	@Override
	public void init(IBackendConnection connection) {
		// The session is resolved first because the team container and every callback below read
		// it.
		session = SessionManager.getInstance().getFor(connection);
		this.connection = connection;
		teamContainer = TeamContainerManager.getInstance().getFor(session.project);

		revisionManager = RevisionManager.INSTANCE;

		// Both futures are joined once both complete, further down, to connect the editor monitor.
		CompletableFuture<IEditingEvents> editingFuture = connection.getService(IEditingEvents.class);
		CompletableFuture<IPresenceService> presenceFuture = connection.getService(IPresenceService.class);
		
		CompletableFuture<IPresenceService> presenceServiceFuture = connection.getService(IPresenceService.class);
		presenceServiceFuture.thenAccept(services -> presenceService = services);

		connection.getService(IParticipants.class).thenAccept(p -> participantsService = p);
		
		// The monitors are built only after the file-system service arrives, since the marker and
		// test monitors are connected with it.
		connection.getService(IFileSystem.class).thenAccept(fileSystem -> {

			annotationsHandler = new AnnotationsHandler(session, presenceService, this);
			markersMonitor = new MarkerMonitor(connection, presenceService);
			testsMonitor = new TestsMonitor(connection);
			virtualFileMonitor = new EditorUtils.ActivationMonitor();
			editorsMonitor = new EditorMonitor(this, markersMonitor, testsMonitor, virtualFileMonitor, session, connection);

			// Marker connection is pushed to the UI thread, while the tests monitor connects on
			// the callback's own thread.
			connection.getService(IMarkerEvents.class).thenAccept(eventEmitter -> 
				UIUtils.runInUIAsync(() -> markersMonitor.connected(eventEmitter, fileSystem, session)));
			connection.getService(ITestEventService.class).thenAccept(testsEvents ->
				testsMonitor.connected(testsEvents, fileSystem, session));

			// eventEmitter is assigned only once both the editing and presence services are
			// available; until then emit drops every event.
			CompletableFuture.allOf(editingFuture, presenceFuture).thenRun(() -> {
				eventEmitter = editingFuture.join();
				UIUtils.runInUIAsync(() -> editorsMonitor.connected(editingFuture.join(), presenceFuture.join()));
			});
		});

		// Subscribes the close listener on the project message bus so cached handles are dropped
		// when their files close.
		session.project.getMessageBus().connect().subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, editorListener);

		CompletableFuture<IRoomService> roomServiceFuture = connection.getService(IRoomService.class);
		connection.getService(IRoomService.class).thenAccept(roomServices -> {
			roomService = roomServices;
			roomService.addRoomLocationListener(this);
			roomService.hookEditing(this);
			// For each room containing the host: no location with more than one participant shows
			// the placeholder editor, while a lone host or a room with a location makes sure the
			// placeholder is closed.
			roomService.addRoomsChangedListener(roomList -> {
				for (Room next : roomList) {
					if (!next.containsHost())
						continue;
					if (!next.containsLocation()) {
						if (next.participants.length > 1)
							EmptyEditor.showNoActiveFileEditor(session.project);
						else
							EmptyEditor.ensureNoActiveFileEditorIsClosed(session.project);
					} else {
						EmptyEditor.ensureNoActiveFileEditorIsClosed(session.project);
					}
				}
			});
		});

		// Room location changes are forwarded to this service, and the DriverShellTracker is
		// started or stopped as the PseudoAloneManager's activity toggles.
		pseudoAlone = new PseudoAloneManager(true, true, session.project) {
			
			// Last isDriving value, read later by the tracker callback below.
			private boolean driving = true;

			@Override
			public void roomLocationChanged(Room room) {
				EditingService.this.roomLocationChanged(room);
			}
			
			@Override
			public void isActiveChanged(boolean isActive, boolean isDriving) {
				driving = isDriving;
				if (isActive) {
					// Created once on first activation and then reused across stop and start.
					if (shellTracker == null)
						shellTracker = new DriverShellTracker(session.project) {
							@Override
							public void emitStillActive(int maintainInMS, boolean codingAction) {
								// Any coding action, or any tick while driving, reports
								// emittingEvents(false); only while driving is the room service
								// asked to keep the driver role for maintainInMS.
								if (codingAction || driving) {
									pseudoAlone.emittingEvents(false);
								}
								
								if (driving)
									roomService.emitStillDriving(maintainInMS);
							}
						};
					shellTracker.start();
				} else {
					if (shellTracker != null)
						shellTracker.stop();
				}
			}
		};

		connection.getService(IFileEditService.class).thenAccept(services -> editService = services);

		// The enhancer needs both presence and room services; if no editor is selected yet, it is
		// hooked on the first editor that becomes active.
		CompletableFuture.allOf(presenceServiceFuture, roomServiceFuture).thenRun(() -> {
			FileEditor editor = FileEditorManager.getInstance(session.project).getSelectedEditor();
			if (editor != null)
				hookEditorEnhancer(editor.getComponent());
			else
				EditorUtils.waitForFirstActiveEditor()
					.thenAccept(e -> hookEditorEnhancer(e.getComponent()));
		});
	}
	
	public IBackendConnection getConnection() {
		return connection;
	}

	/**
	 * Walks up the Swing parent chain from the editor component until a JPanel whose parent is an
	 * EditorsSplitters is found, and hands that panel to a new EditorEnhancerManager. If no such
	 * ancestor exists, editorEnhancer stays null. The last constructor flag is true unless the
	 * drive mode is HOST_ONLY.
	 */
	private void hookEditorEnhancer(Component editorComponent) {
		Component parent = editorComponent.getParent();
		while (parent != null) {
			Component mainEditorsPanel = parent;
			parent = parent.getParent();
			if (parent instanceof EditorsSplitters && mainEditorsPanel instanceof JPanel) {
				editorEnhancer = new EditorEnhancerManager(getPseudoAloneManager(), 
						session, presenceService, roomService, (JPanel)mainEditorsPanel, 
						connection.getPermissions().drive() != SessionPermissions.DriveMode.HOST_ONLY);
				break;
			}
		}
	}

	@Override
	public void dispose() {
		
		// Each member is checked for null because init creates them in asynchronous callbacks that
		// may not have run.
		if (annotationsHandler != null) 
			annotationsHandler.removeAnnotations();
		
		if (editorEnhancer != null)
			editorEnhancer.dispose();

		if (editorsMonitor != null)
			editorsMonitor.disconnected();

		if (markersMonitor != null)
			markersMonitor.disconnected();

		if (testsMonitor != null)
			testsMonitor.disconnected();

		if (shellTracker != null)
			shellTracker.stop();
	}

	@Override
	public void format(String uri) throws FileNotFoundException {
		// Formatting must not take control of the session, so take-control is switched off first
		// and switched back on either by the callback EditorUtils.format receives or in the catch
		// when format throws. A file with no PSI representation is skipped silently.
		runInEditor(uri, true, false, handle -> UIUtils.runInUIAsync(() -> {
			VirtualFile file = handle.editor.getFile();
			if (file == null)
				return;
			PsiFile psiFile = PsiManager.getInstance(session.project).findFile(file);
			if (psiFile == null)
				return;
			editorsMonitor.setTakeControlOnDocumentChange(false);
			try {
				EditorUtils.format(handle.editor.getEditor(), psiFile, 
						() -> editorsMonitor.setTakeControlOnDocumentChange(true));
			} catch (Exception e) {
				editorsMonitor.setTakeControlOnDocumentChange(true);
			}
		}));
	}

	@Override
	public void save(String uri) throws FileNotFoundException {
		
		// The editor is neither created nor activated; if no editor is open for the URI, the
		// queued work is dropped. When the document has no unsaved changes, saved(uri) is emitted
		// at once; the save itself runs without taking control, and any exception is swallowed.
		runInEditor(uri, false, false, handle -> UIUtils.runInUIAsync(() -> {
			try {
				EditorUtils.getDocument(handle.editor.getFile(), session.project).ifPresent(doc -> {
					if (!FileDocumentManager.getInstance().isDocumentUnsaved(doc))
						eventEmitter.saved(uri);
					runWithoutChangingControl(() -> EditorUtils.save(doc));
				});
			} catch (Exception ignore) {}
		}));
	}

	@Override
	public void close(String uri, String authorId) throws FileNotFoundException {
		// Remote close requests are ignored in HOST_ONLY drive mode and accepted only from authors
		// in the host's room.
		SessionPermissions.DriveMode driveMode = connection.getPermissions().drive();
		if (driveMode == SessionPermissions.DriveMode.HOST_ONLY)
			return;

		Room hostRoom = roomService.getHostRoom();
		if (hostRoom != null && Arrays.asList(hostRoom.participants).contains(authorId)) {
			runInEditor(uri, false, false, handle -> {
				// Closes only editors that are unmodified now and were never marked modified
				// during the session.
				if (!handle.editor.isModified())
					if (!handle.modifiedDuringSession)
						EditorUtils.close(handle.editor, session.project, virtualFileMonitor);
			});
		}
	}

	@Override
	public void closeAndRevert(String uri, String authorId) throws FileNotFoundException {
		// not implemented
	}

	@Override
	public void runWithoutChangingControl(Runnable run) {
		// The finally block restores take-control even if the action throws. Requires
		// editorsMonitor, which init creates asynchronously.
		editorsMonitor.setTakeControlOnDocumentChange(false);
		try {
			run.run();
		} finally {
			editorsMonitor.setTakeControlOnDocumentChange(true);
		}
	}

	public void triggerBackoff(boolean requestDriver) {
		// Activity while a remote event is being applied is not a local action and is ignored.
		if (isHandlingEvents())
			return;

		long now = System.currentTimeMillis();
		// Debug output only: a positive diff means the window after a remote reveal is still open;
		// a value below -1000 means the event comes more than a second after it closed.
		if (!requestDriver) {
			long diff = lastRemoteRevealExpiresAt - now;
			if (diff > 0)
				CodeTogetherCore.debug("ignoring event " + diff + "ms until resuming events");
			else if (diff < -1000)
				CodeTogetherCore.debug("local event " + (0 - diff) + "ms post remote change");
		}

		// Example: with the window ending 300 ms from now, a non-driver event returns here, while
		// a driver request always reaches emittingEvents(true).
		if (!requestDriver && now < lastRemoteRevealExpiresAt)
			return;

		pseudoAlone.emittingEvents(requestDriver);
	}

	@Override
	public void roomLocationChanged(Room room) {
		// Only rooms containing the host move the local editor; for other rooms only the editor
		// tracker is refreshed.
		if (room.containsHost()) {

			if (lastMyRoom != null && !lastMyRoom.equals(room.id))
				pseudoAlone.resetBackoff();
			lastMyRoom = room.id;

			// When the host is the driver there is no remote location to follow.
			if ("host".equals(room.driver()))
				return;

			if (pseudoAlone.shouldIgnoreRoomChangeFromAnother(room))
				return;

			// An empty room location shows the placeholder editor instead of a file.
			if (!room.containsLocation()) {
				EmptyEditor.showNoActiveFileEditor(session.project);
				return;
			}

			try {
				String uri = room.location.location;
				Range range = room.location.selection;
				int middleLine = room.location.middleLine;
				// Opens the file if needed and activates it, then scrolls, compares selections and
				// selects.
				runInEditor(uri, true, true, handle -> {

					virtualFileMonitor.scrollingFile(handle.editor.getFile());

					// A negative middleLine means no scroll position was sent.
					if (middleLine >= 0)
						scrollToMiddleLine(handle.editor, middleLine);
					
					Caret caret = handle.editor.getEditor().getCaretModel().getPrimaryCaret();
					// The primary caret's selection is turned into a Range from its start offset
					// and its length (end minus start).
					Range currentRange = EditorMonitor.toRange(handle.editor.getEditor().getDocument(), 
							caret.getSelectionStart(), caret.getSelectionEnd()-caret.getSelectionStart());
					// When the selection already matches, the method returns before tracking
					// presence or opening a new reveal window. A null remote range falls back to
					// the current selection, which is still reported to presence.
					if (range != null && currentRange.equals(range))
						return;

					Range newRange = range == null ? currentRange : range;
					EmptyEditor.ensureNoActiveFileEditorIsClosed(session.project);
					if (presenceService != null)
						presenceService.trackEdittingLocation(uri, newRange);
					// The 500 ms window opens only if the selection actually changed.
					if (EditorUtils.select(handle.editor, newRange)) {
						lastRemoteRevealExpiresAt = System.currentTimeMillis() + 500;
					}
				});
			} catch (FileNotFoundException fnfe) {
				CodeTogetherCore.log(fnfe);
			}
		} else if (room.containsLocation()) {
			UIUtils.runInUIAsync(() -> editorsMonitor.updateEditorTracker(room.location.location));
		}

	}

	private void scrollToMiddleLine(TextEditor textEditor, int driverMiddleLine) {
		// Centers the driver's middle line vertically, at column 0.
		textEditor.getEditor().getScrollingModel().scrollTo(new LogicalPosition(driverMiddleLine, 0), ScrollType.CENTER);
	}

	public IPresenceService getPresenceService() {
		return presenceService;
	}

	public PseudoAloneManager getPseudoAloneManager() {
		return pseudoAlone;
	}

	public ActivationMonitor getVirtualFileMonitor() {
		return virtualFileMonitor;
	}

	@Override
	public CompletableFuture<TextDocumentContentChangeResult> patch(String uri, RevisionId before, RevisionId after, String patchesEnc, String authorID) throws FileNotFoundException {

		CompletableFuture<TextDocumentContentChangeResult> result = new CompletableFuture<>();

		SessionPermissions.EditMode editMode = connection.getPermissions().edit();
		if (editMode == SessionPermissions.EditMode.HOST_ONLY) {
			result.complete(new TextDocumentContentChangeResult(ChangeApplied.appliedclean));
			return result;
		}
		if (editMode == SessionPermissions.EditMode.TEAM_ONLY) {
			if (!teamContainer.getManager().isEnabledConnectedAndHasTeams() || !teamContainer.getManager()
					.getTeamStateTracker().isTeamMember(authorID)) {
				result.complete(new TextDocumentContentChangeResult(ChangeApplied.appliedclean));
				return result;
			}
		}
		
		// Example: "120|abc" gives a sender length of 120 and the encrypted text "abc". A missing
		// '|' or a non-numeric prefix throws here, out to the caller.
		int loc = patchesEnc.indexOf('|');
		final int originalDocLength = Integer.parseInt(patchesEnc.substring(0, loc));
		DiffMatchPatch patcher = new DiffMatchPatch();
		String patchTxt = connection.decrypt(patchesEnc.substring(loc+1), false);
		if (patchTxt == null || patchTxt.isEmpty()) {
			result.complete(new TextDocumentContentChangeResult(ChangeApplied.appliedclean));
			return result;
		}

		LinkedList<Patch> patches = patcher.patch_fromText(patchTxt);

		// The first patch for a URI may activate its editor unless that editor is already the
		// active one; the URI is recorded even when no editor is found.
		boolean activate = !activated.contains(uri);
		TextEditor activeEditor = null;
		if (activate) {
			Optional<TextEditor> match = EditorUtils.getActiveEditor(session.project);
			if (match.isPresent()) {
				activeEditor = match.get();
				String matchUri = session.modules.toURI(activeEditor.getFile());
				if (matchUri != null && matchUri.equals(uri))
					activate = false;
			}
			activated.add(uri);
		}
		
		// When activation happens, the previously active editor is re-activated first thing inside
		// the run, so the patched file is opened without keeping focus.
		final TextEditor restoreEditor = activate && activeEditor != null ? activeEditor : null;
		// applyingEdit sets processingEdit, so runInEditor calls made meanwhile only queue their
		// work; the finally block below clears the flag.
		runInEditor(uri, true, activate, true, handle -> {
			try {
				if (restoreEditor != null)
					EditorUtils.activate(restoreEditor, session.project, virtualFileMonitor);
				// Compared with the count after a clean apply to decide whether to open a reveal
				// window.
				int linesBefore = handle.editor.getEditor().getDocument().getLineCount();
				CompletableFuture<DoReplaceResult> appliedFuture;
				appliedFuture = new CompletableFuture<>();

				// Presence gets a null location when the author is not in the host's room or there
				// is no host room.
				if (roomService.getHostRoom() == null || !roomService.getHostRoom().contains(authorID))
					presenceService.trackEdittingLocation(uri, null);
				
				Document doc = handle.editor.getEditor().getDocument();
				if (doc == null) {
					result.complete(new TextDocumentContentChangeResult(ChangeApplied.appliedclean));
					return;
				}

				boolean success = false;

				patcher.Match_Distance = 20; //before/after beyond current +/-20 may be off...
				// In DiffMatchPatch, the distance bounds how far from the expected location a
				// match may be found, and the threshold (0 exact, 1 anything) bounds how loose it
				// may be.
				patcher.Match_Threshold = 0.2f;
				// Example: a sender length of 120 and a local length of 130 give a shift of 10
				// characters added locally since the patch was made.
				int docLengthShift = doc.getTextLength() - originalDocLength;

				Text target = new DocumentTextWrapper(doc, session.project);

				// Several patches: the search distance widens to the larger of 1.5 times the shift
				// and 100, and locations move by half the shift. A shift of 100 gives distance 150
				// and offset 50; a shift of 10 gives distance 100 and offset 5.
				if (isBiggerChange(patches)) {
					//if large change, it's more likely something is off and we need later match.
					patcher.Match_Distance = Math.max(Math.abs((int)(docLengthShift * 1.5)), 100);
					if (applyPatches(patcher, patches, target, uri, handle.editor, docLengthShift / 2, appliedFuture)) {
						success = true;
					}
				} else {

					try {
						//when the document length drifted, match at both the original and the shifted location
						if (Math.abs(docLengthShift) > 5) {

							// One match is tried at the patch's own location and one shifted by
							// the full drift.
							MatchResult match1 = matchPatch(patcher, patches.get(0), target, 0);
							MatchResult match2 = matchPatch(patcher, patches.get(0), target, docLengthShift);

							// match1 wins if it was found and either scores lower (lower is
							// better) or match2 was not found; otherwise match2 is used, and if
							// neither was found nothing is applied.
							MatchResult match = (match1.loc >= 0 && (match1.score < match2.score || match2.loc < 0)) ? match1 : match2;
							if (match.loc >= 0)
								if (applyPatchAt(patcher, patches.get(0), target, uri, handle.editor, match.loc, appliedFuture))
									success = true;
						} else {
							if (applyPatches(patcher, patches, target, uri, handle.editor, 0, appliedFuture))
								success = true;
						}
					} catch (Exception e) {
						CodeTogetherCore.log("Unable to match or apply patch", e);
					}

					if (!success) {
						// Last attempt with a 1000-character search distance and half the drift,
						// before the result is reported as a mismatch.
						patcher.Match_Distance = 1000;
						if (applyPatches(patcher, patches, target, uri, handle.editor, docLengthShift / 2, appliedFuture))
							success = true;
					}
				}

				// The result future completes here on a clean apply or a checksum mismatch; when
				// no patch applied, it is answered as a mismatch, so the sender syncs again.
				if (!success)
					appliedFuture.complete(new DoReplaceResult(false, -1));
				// On a clean apply with a known caret offset, the room driven by the author gets a
				// copied location whose selection is a zero-length range at that caret. The
				// revision is then advanced to 'after', activity is tracked, the file is scheduled
				// for test markers, and a 500 ms reveal window opens if the line count changed.
				// Any unclean result completes as appliedbadchecksum.
				appliedFuture.thenAccept(doReplaceResult -> {

					if (doReplaceResult.isCleanApply) {

						if (doReplaceResult.caretOffset != -1) {
							Arrays.stream(roomService.getKnownRooms())
									.filter(room -> authorID.equals(room.driver()))
									.findAny().ifPresent(room -> {
										RoomLocation roomLocation = RoomLocation.copy(room.location);
										roomLocation.selection = EditorMonitor.toRange(doc,doReplaceResult.caretOffset, 0);
										roomService.roomLocationChanged(room.id, roomLocation);

							});
						}

						revisionManager.update(uri, after);
						if (presenceService != null)
							presenceService.trackEdittingActivity(uri);

						PsiFile psiFile = PsiDocumentManager.getInstance(session.project).getPsiFile(doc);
						if (psiFile != null && psiFile.getVirtualFile() != null) {
							testsMonitor.scheduleFileForMarkers(psiFile.getVirtualFile());
						}
						int linesAfter = handle.editor.getEditor().getDocument().getLineCount();
						if (linesBefore != linesAfter)
							lastRemoteRevealExpiresAt = System.currentTimeMillis() + 500;
						result.complete(new TextDocumentContentChangeResult(ChangeApplied.appliedclean));
					} else {
						result.complete(new TextDocumentContentChangeResult(ChangeApplied.appliedbadchecksum));
					}
				});
			} catch (Throwable t) {
				CodeTogetherCore.log("Unexpected error applying patch to editor", t);
			} finally {
				// Cleared under the same lock that runInEditor takes to check it.
				synchronized (handle) {
					handle.processingEdit = false;
				}
			}
		});

		return result;
	}
	
	private boolean isBiggerChange(LinkedList<Patch> patches) {
		// More than one patch counts as a bigger change and takes the wider-search path.
		return patches.size() > 1;
	}
	
	/**
	 * The shift is applied to a deep copy, so the caller's patch list keeps its original
	 * locations. The search pattern is the patch's source text (diff_text1), looked for near
	 * start2. Any exception yields a default MatchResult.
	 */
	private MatchResult matchPatch(DiffMatchPatch patcher, Patch patch, Text text, int shift) {
		
		if (shift != 0) {
			patch = patcher.patch_deepCopy(new LinkedList<Patch>(Collections.singletonList(patch))).get(0);
			patch.start1 += shift;
			patch.start2 += shift;
		}
		String pattern = patcher.diff_text1(patch.diffs);
		
		try {
			return patcher.match_main(text, pattern, patch.start2);	
		} catch (Exception e) {
			return new MatchResult();
		}
	}
	
	private boolean applyPatchAt(DiffMatchPatch patcher, Patch patch, Text target, String uri,
			TextEditor editor, int start_loc, CompletableFuture<DoReplaceResult> appliedFuture) {
		
		// Applies a single patch at a fixed offset. On success the wrapper is finished through the
		// ClEditorLookup entry for the URI when an editor is given, which completes appliedFuture;
		// on failure the wrapper is reset before the caller's next attempt.
		boolean success = patcher.patch_apply_at(patch, target, start_loc);
		if (success) {
			if (editor != null)
				ClEditorLookup.getOrCreate(uri, editor).applyChange(() -> target.finish(appliedFuture));
			else
				target.finish(appliedFuture);
			return true;
		} else
			target.reset();
		
		return false;
	}
	
	private boolean applyPatches(DiffMatchPatch patcher, LinkedList<Patch> patches, Text target, String uri,
			TextEditor editor, int shift, CompletableFuture<DoReplaceResult> appliedFuture) {
		
		// Shifted locations go onto a deep copy, so a later attempt with another shift starts from
		// the original patches.
		if (shift != 0) {
			patches = patcher.patch_deepCopy(patches);
			for (Patch next : patches) {
				next.start1 += shift;
				next.start2 += shift;
			}
		}
		
		// Every patch must apply; a single false result or an exception fails the whole set and
		// resets the wrapper.
		boolean success = true;
		try {
			for (boolean next : patcher.patch_apply(patches, target)) {
				if (!next) {
					success = false;
				}
			}
		} catch (Exception e) {
			CodeTogetherCore.log(e);
			success = false;
		}

		if (success) {
			if (editor != null)
				ClEditorLookup.getOrCreate(uri, editor).applyChange(() -> target.finish(appliedFuture));
			else
				target.finish(appliedFuture);
			return true;
		} else
			target.reset();
		
		return false;
	}

	/**
	 * Returns false while a remote event is being handled, so the change it caused is not relayed,
	 * and true when no editor handle can be found. If nothing is cached, a handle is built
	 * synchronously on the UI thread from the file's primary editor. Marking modifiedDuringSession
	 * stops close() and runInEditor from closing that editor later.
	 */
	public boolean allowRelayingOfChange(String uri) {
		boolean relay = true;

		// A one-element array lets the UI-thread lambda write the handle it creates.
		EditorHandle[] candidate = { uriToEditor.get(uri) };
		if (candidate[0] == null) {
			final Optional<VirtualFile> file = session.modules.findFile(uri);
			if (file.isPresent()) {
				UIUtils.runInUISync(() -> EditorUtils.getPrimaryEditorFor(file.get(), session.project).ifPresent(editor -> {
					candidate[0] = new EditorHandle();
					candidate[0].editor = editor;
					uriToEditor.put(uri, candidate[0]);
				}));
			}
		}

		EditorHandle handle = candidate[0];
		if (handle != null) {
			synchronized (handle) {
				relay = !handlingEvent;
				handle.modifiedDuringSession = true;
			}
		}

		return relay;
	}

	/**
	 * Does nothing when no handle is cached for the URI.
	 */
	public void setCloseWhenDeactivated(String uri, boolean enabled) {
		EditorHandle handle = uriToEditor.get(uri);
		if (handle != null) {
			synchronized (handle) {
				handle.closeWhenDeactivated = enabled;
			}
		}
	}

	@Override
	public void runInEditor(String uri, boolean createIfNeeded, boolean activate, RunOnEditor run) throws FileNotFoundException {
		runInEditor(uri, createIfNeeded, activate, false, run);
	}

	@Override
	final public void runInEditor(String uri, boolean createIfNeeded, boolean activate, boolean applyingEdit, RunOnEditor run) throws FileNotFoundException {
		final VirtualFile file = session.modules.toFile(uri);
		EditorHandle[] handleLocalArr = new EditorHandle[] { uriToEditor.get(uri) };
		if (handleLocalArr[0] != null) {
			synchronized (handleLocalArr[0]) {
				if (run != null)
					handleLocalArr[0].pendingRun.add(run);
				if (handleLocalArr[0].processingEdit)
					return;
				if (applyingEdit)
					handleLocalArr[0].processingEdit = true;
			}
		}

		UIUtils.runInUIAsync(() -> {
			handlingEvent = true;
			try {
				EditorHandle handle = uriToEditor.get(uri);
				// True when the first phase found no handle, or when it found a stale one that is
				// dropped below together with its queue, so the run must go onto the new handle.
				boolean addToPendingRun = handleLocalArr[0] == null;
				if (handle != null) {
					TextEditor editor = handle.editor;
					if (editor == null || editor.getEditor() == null || editor.getEditor().isDisposed() ||
							editor.getFile() == null || !file.getPath().equals(editor.getFile().getPath())) {
						uriToEditor.remove(uri);
						handle = null;
						addToPendingRun = true;
					}
				}
				if (handle == null) {
					Optional<TextEditor> editor = EditorUtils.getPrimaryEditorFor(file, session.project);
					// With no open editor and creation allowed, a 750 ms reveal window opens. If
					// the active editor is one this service opened and no one has modified it, it
					// is closed first, so the new file replaces it instead of adding a tab.
					if (!editor.isPresent() && createIfNeeded) {
						lastRemoteRevealExpiresAt = System.currentTimeMillis() + 750;
						EditorUtils.getActiveEditor(session.project).ifPresent(activeEditor -> {
							for (EditorHandle editorHandle : uriToEditor.values()) {
								synchronized (editorHandle) {
									if (editorHandle.editor.equals(activeEditor)
											&& editorHandle.closeWhenDeactivated && !editorHandle.modifiedDuringSession) {
										EditorUtils.close(activeEditor, session.project, virtualFileMonitor);
										break;
									}
								}
							}
						});
						Optional<TextEditor> newEditor = EditorUtils.open(file, session.project, activate, virtualFileMonitor);
						if (newEditor.isPresent()) {
							Optional<TextEditor> targetEditor = EditorUtils.getTextEditor(newEditor.get());
							if (targetEditor.isPresent()) {
								handle = new EditorHandle();
								handle.editor = targetEditor.get();
								handle.closeWhenDeactivated = true;
								uriToEditor.put(uri, handle);
							}
						}
						UIUtils.runInUIAsync(() -> editorsMonitor.updateEditorTracker(null));
					} else if (editor.isPresent() && !uriToEditor.containsKey(uri)) {
						handle = new EditorHandle();
						handle.editor = editor.get();
						handle.closeWhenDeactivated = true;
						uriToEditor.put(uri, handle);
					}
					if (handle != null && handle.editor != null)
						editorsMonitor.getURIFor(handle.editor);
				}
				if (handle != null && addToPendingRun && run != null)
					handle.pendingRun.add(run);
				if (handle != null && activate)
					ensureEditorActive(handle);
				// Runs in FIFO order. When no handle could be found or opened, the queued work is
				// never run.
				while (handle != null && !handle.pendingRun.isEmpty()) {
					RunOnEditor next = handle.pendingRun.remove(0);
					next.run(handle);
				}
			} finally {
				handlingEvent = false;
			}
		});
	}

	private void ensureEditorActive(EditorHandle handle) {
		// Activates only when the editor is not already selected and the activation monitor allows
		// this file for the 1000 given; a 750 ms reveal window opens first.
		Editor currentSelected = FileEditorManager.getInstance(session.project).getSelectedTextEditor();
		if (currentSelected != handle.editor.getEditor() && virtualFileMonitor.allowActivatingFile(handle.editor.getFile(), 1000)) {
			lastRemoteRevealExpiresAt = System.currentTimeMillis() + 750;
			EditorUtils.activate(handle.editor, session.project, virtualFileMonitor);
			UIUtils.runInUIAsync(() -> editorsMonitor.updateEditorTracker(null));
		}
	}

	final void emit(EmitRunnable run) {
		emit(run, false);
	}

	final void emit(EmitRunnable run, boolean takeControlIfNeeded) {
		// Events are dropped while a remote event is being handled, so edits made by this service
		// are not echoed back, and before the editing service has connected.
		if (handlingEvent || eventEmitter == null)
			return;

		run.run(eventEmitter);
	}

	final void emitForced(EmitRunnable run) {
		// Sends even while a remote event is being handled.
		run.run(eventEmitter);
	}

	public boolean isHandlingEvents() {
		return handlingEvent;
	}

	public IFileEditService getEditService() {
		return editService;
	}

	public AnnotationsHandler getAnnotationsHandler() {
		return annotationsHandler;
	}

	/**
	 * Removes the cached handle when its file closes; files with the name checked below, and files
	 * without a session URI, are left alone.
	 */
	private class EditorListener implements FileEditorManagerListener {

		@Override
		public void fileClosed(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
			if (file != null && !file.getName().equals("CodeTogether")) {
				String uri = session.modules.toURI(file);
				if (uri == null) return;
				uriToEditor.remove(uri);
			}
		}
	}

	public interface EmitRunnable {
		public void run(IEditingEvents eventEmitter);
	}

	@Override
	public void internalActivate(TextEditor editor, Project project) {
		EditorUtils.activate(editor, project, virtualFileMonitor);
	}

	
	@Override
	public void injectRangeContext(String uri, TextEdit edit) {
		uri = "file:///" + uri.substring(8);
		EditorHandle handle = uriToEditor.get(uri);
		if (handle != null) {
			try {
				Document doc = handle.editor.getEditor().getDocument();
				ReadAction.run(() -> LSPContextUtils.injectRangeContext(edit, doc));
			} catch (Exception e) {}
		}
	}
	
	@Override
	public void injectRangeContext(String uri, Location location) {
		// Same prefix rewrite and ReadAction lookup as the TextEdit overload, applied to a
		// Location.
		uri = "file:///" + uri.substring(8);
		EditorHandle handle = uriToEditor.get(uri);
		if (handle != null) {
			try {
				Document doc = handle.editor.getEditor().getDocument();
				ReadAction.run(() -> LSPContextUtils.injectRangeContext(location, doc));
			} catch (Exception e) {}
		}
	}

	@Override
	public void injectRangeContext(String uri, TypeHierarchyItem item) {
		// Same prefix rewrite and ReadAction lookup, applied to a type hierarchy item.
		uri = "file:///" + uri.substring(8);
		EditorHandle handle = uriToEditor.get(uri);
		if (handle != null) {
			try {
				Document doc = handle.editor.getEditor().getDocument();
				ReadAction.run(() -> LSPContextUtils.injectRangeContext(item, doc));
			} catch (Exception e) {}
		}
	}

	@Override
	public void injectRangeContext(String uri, CallHierarchyItem item) {
		// Same prefix rewrite and ReadAction lookup, applied to a call hierarchy item.
		uri = "file:///" + uri.substring(8);
		EditorHandle handle = uriToEditor.get(uri);
		if (handle != null) {
			try {
				Document doc = handle.editor.getEditor().getDocument();
				ReadAction.run(() -> LSPContextUtils.injectRangeContext(item, doc));
			} catch (Exception e) {}
		}
	}
	
	@Override
	public int resolvePositionContext(TextDocumentPositionParams params) {
		PositionContext context = params.getPositionContext();
		if (context == null) return -1;
		String uri;
		if (params.getTextDocument() != null)
			uri = params.getTextDocument().getUri();
		else
			uri = params.getUri();
		EditorHandle handle = uriToEditor.get(uri);
		if (handle != null && handle.editor != null) {
			try {
				Document doc = handle.editor.getEditor().getDocument();
				AtomicInteger result = new AtomicInteger();
				ReadAction.run(() -> result.set(resolvePositionContextSynchronized(params, context, doc)));
				return result.get();
			} catch (Exception e) {
				return -1;
			}
		}
		return -1;
	}
	
	@Override
	public int resolvePositionContext(String uri, PositionContext context) {
		EditorHandle handle = uriToEditor.get(uri);
		if (handle != null && handle.editor != null) {
			try {
				Document doc = handle.editor.getEditor().getDocument();
				AtomicInteger result = new AtomicInteger();
				ReadAction.run(() -> result.set(resolvePositionContextSynchronized(context, doc, session.project)));
				return result.get();
			} catch (Exception e) {
				return -1;
			}
		}
		return -1;
	}
	
	/**
	 * The pattern is the before text followed by the after text, and the search base moves back by
	 * the before length so the match lands where the before text starts; that length is added back
	 * to return the caret offset. Example: before "ab", after "cd", offset 10 give pattern "abcd"
	 * and base 8, and a match at 8 returns 10. A null before or after counts as empty.
	 */
	public static int resolvePositionContextSynchronized(PositionContext context, Document doc, Project project) {
		DocumentTextWrapper wrapper = new DocumentTextWrapper(doc, project);
		DiffMatchPatch matcher = new DiffMatchPatch();
		matcher.Match_Distance = 20; //before/after beyond current +/-20 may be off...
		
		StringBuffer pattern = new StringBuffer();
		if (context.getBefore() != null)
			pattern.append(context.getBefore());
		if (context.getAfter() != null)
			pattern.append(context.getAfter());
		
		int docLengthShift = doc.getTextLength() - context.getLength();
		int searchBase = context.getOffset();
		if (context.getBefore() != null)
			searchBase -= context.getBefore().length();
		
		MatchResult match = matcher.match_main(wrapper, pattern.toString(), searchBase);
		// When the document length has drifted by more than 10 characters, a second search at the
		// shifted base replaces the first one only if it is found and scores lower.
		if (Math.abs(docLengthShift) > 10) {
			MatchResult shiftedMatch = matcher.match_main(wrapper, pattern.toString(), searchBase + docLengthShift);
			if (shiftedMatch.loc >= 0 && shiftedMatch.score < match.score)
				match = shiftedMatch;
		}
		
		int loc = match.loc;
		if (loc >= 0 && context.getBefore() != null)
			loc += context.getBefore().length();
		return loc;
	}
	
	private int resolvePositionContextSynchronized(TextDocumentPositionParams params, PositionContext context, Document doc) {
		int match = resolvePositionContextSynchronized(context, doc, session.project);
		if (match >= 0) {
			int line = doc.getLineNumber(match);
			int lineOffset = doc.getLineStartOffset(line);
			params.getPosition().setLine(line);
			params.getPosition().setCharacter(match - lineOffset);
			return match;
		} else {
			return -1;
		}
	}
}
