/*
 * Relays the host's editor activity in a shared session to the editing, room and presence
 * services. Document edits become encrypted text patches with a revision pair, while selection,
 * caret and scroll moves become room-location confirmations. Closes and saves become emitted
 * events. getURIFor registers an editor: it maps a URI to an EditorReference and a document to its
 * URI, then attaches this object as document, selection, caret and visible-area listener. Each
 * edit is handled in two steps: beforeDocumentChange stores a DocumentChange under its event, and
 * documentChanged takes it back, finishes the patch and emits it. A per-editor StateController
 * suppresses selection and scroll relays while editing, and the platform's active-editor set is
 * widened on a shared timer.
 */
package com.privavik.codetogether.services;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.IEditingEvents;
import com.privavik.codetogether.apis.IPresenceService;
import com.privavik.codetogether.apis.IRoomService;
import com.privavik.codetogether.apis.structs.RevisionId;
import com.privavik.codetogether.apis.structs.Room;
import com.privavik.codetogether.apis.structs.TextDocumentContentChangeDelta;
import com.privavik.codetogether.apis.structs.TextDocumentContentChecksum;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.test.TestsMonitor;
import com.privavik.codetogether.ui.editor.EmptyEditor;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.DiagnosticUtils;
import com.privavik.codetogether.util.DiffMatchPatch;
import com.privavik.codetogether.util.EditorLookup;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.codetogether.util.NodeCRC32;
import com.privavik.codetogether.util.RevisionManager;
import com.privavik.codetogether.util.UIUtils;
import com.privavik.eclipse.lsp4j.Position;
import com.privavik.eclipse.lsp4j.Range;
import com.intellij.codeInsight.daemon.impl.EditorTracker;
import com.intellij.codeInsight.daemon.impl.EditorTrackerListener;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.SelectionEvent;
import com.intellij.openapi.editor.event.SelectionListener;
import com.intellij.openapi.editor.event.VisibleAreaEvent;
import com.intellij.openapi.editor.event.VisibleAreaListener;
import com.intellij.openapi.editor.ex.MarkupModelEx;
import com.intellij.openapi.editor.ex.RangeHighlighterEx;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.editor.impl.DocumentMarkupModel;
import com.intellij.openapi.editor.impl.TrailingSpacesStripper;
import com.intellij.openapi.editor.impl.event.MarkupModelListener;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.util.messages.Topic;

import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * One instance implements all six listener interfaces, so it registers itself everywhere and
 * disconnected removes that same object from each editor, document and the local file system.
 */
public class EditorMonitor implements FileEditorManagerListener, DocumentListener, SelectionListener, CaretListener, VirtualFileListener, VisibleAreaListener {
	/**
	 * Owned by this monitor and handed to updateActiveEditors; disconnected cancels both the task
	 * and this timer.
	 */
	private final Timer updateActiveEditorsTimer;
	
	/**
	 * Runs on the timer's thread, so run() only posts updateActiveEditors to the UI thread through
	 * UIUtils.
	 */
	private class UpdateActiveEditors extends DeferredTask {
		@Override
		protected void run() {
			UIUtils.runInUIAsync(() -> updateActiveEditors());
		}
	}

	/**
	 * Per-URI record; uri is rewritten when the file is moved or renamed, and
	 * selectionChangeEmitter is created lazily by the first queued selection event.
	 */
	private class EditorReference {
		TextEditor textEditor;
		String uri;
		Range selection;
		DeferredTask selectionChangeEmitter;
		StateController stateController;
	}

	/**
	 * Wrapped as synchronized because timer tasks and UI code both read it; getURIFor also locks
	 * on it so the lookup-then-create of a reference happens as one step.
	 */
	private final Map<String, EditorReference> editorToReference = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * A document is present here exactly when this monitor was added as its document listener:
	 * getURIFor adds both together, and fileClosed and disconnected remove both together.
	 */
	private final Map<Document, String> documentToURICache = new WeakHashMap<>();
	/**
	 * Hands a change from beforeDocumentChange to documentChanged for the same DocumentEvent
	 * object; every access synchronizes on this map.
	 */
	private final Map<DocumentEvent, DocumentChange> documentChanges = new WeakHashMap<>();
	private final EditingService editing;
	private final Session session;
	private final IBackendConnection connection;
	/**
	 * Starts true and is set false only by disconnected, after which the handlers that check it
	 * return at once.
	 */
	private boolean connected = true;
	private IPresenceService presenceService;
	private final MarkerMonitor markersMonitor;
	private final TestsMonitor testsMonitor;
	private final EditorUtils.ActivationMonitor virtualFileMonitor;
	private final RevisionManager revisionManager = RevisionManager.INSTANCE;
	private IRoomService roomService;
	/**
	 * When true, beforeDocumentChange asks the edit service to give the host control of the URI
	 * before relaying the edit.
	 */
	private boolean takeControlOnDocumentChange = true;
	private final UpdateActiveEditors updateActiveEditors = new UpdateActiveEditors();
	/**
	 * URI to an expiry time in milliseconds; updateActiveEditors keeps a URI's editor active until
	 * its expiry passes.
	 */
	private Map<String, Long> lastRemoteEdited = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Cleared on each editor switch, then refilled with the newly selected URI, recently
	 * remote-edited URIs and room locations.
	 */
	private Set<String> activeUris = new HashSet<>();
	private Disposable editorTrackerListenerDisposable;

	public EditorMonitor(EditingService editing, MarkerMonitor markersMonitor, TestsMonitor testsMonitor, EditorUtils.ActivationMonitor virtualFileMonitor, Session session,
			IBackendConnection connection) {
		this.editing = editing;
		this.markersMonitor = markersMonitor;
		this.testsMonitor = testsMonitor;
		this.virtualFileMonitor = virtualFileMonitor;
		this.session = session;
		this.connection = connection;
		// The room service arrives asynchronously; until it does, every room-location confirmation
		// below is skipped by a null check.
		connection.getService(IRoomService.class).thenAccept((service) -> roomService = service);

		UIUtils.runInUIAsync(this::setupEventHandling);

		updateActiveEditorsTimer = new Timer();
		// Points the deferred task at this monitor's own timer so disconnected can cancel it.
		updateActiveEditors.overrideTimer(updateActiveEditorsTimer);
	}

	private void setupEventHandling() {
		session.subscribe(FILE_EDITOR_MANAGER, this, FILE_EDITOR_MANAGER.getListenerClass());
		LocalFileSystem.getInstance().addVirtualFileListener(this);
		// Registers the editor that is already active, so it is tracked without waiting for a
		// selection change.
		EditorUtils.getActiveEditor(session.project).ifPresent(this::getURIFor);

		// The stack walk finds the setActiveEditors frame and checks the frame right after it,
		// which is its caller. If that caller is this class (updateActiveEditors or getURIFor),
		// the tracker change came from us and is ignored; otherwise our own setActiveEditors call
		// would schedule another update and loop.
		EditorTrackerListener listener = (editors) -> {
			// check if we're inside a call to setActiveEditors from within us
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			boolean foundSet = false;
			boolean weCalledSet = false;
			for (StackTraceElement next : stack) {
				if ("setActiveEditors".equals(next.getMethodName())) {
					foundSet = true;
				} else if (foundSet) {
					weCalledSet = EditorMonitor.class.getName().equals(next.getClassName());
					break;
				}
			}
			if (weCalledSet) {
				return;
			}

			scheduleActiveEditorUpdate();
		};
		
		// Newer platforms expose a TOPIC constant on EditorTrackerListener, read reflectively and
		// subscribed through the session. Without it, EditorTracker's addEditorTrackerListener is
		// invoked reflectively instead. Any reflective failure is logged and the tracker
		// integration is simply absent.
		try {
			try {
				Field topicField = EditorTrackerListener.class.getField("TOPIC");
				Topic topic = (Topic) topicField.get(null);
				session.subscribe(topic, listener, topic.getListenerClass());
			} catch (NoSuchFieldException nsfe) {
				// older version, fall back on the older listener
				editorTrackerListenerDisposable = new Disposable() {
					public void dispose() {
					}
				};

				EditorTracker editorTracker = getEditorTracker(session);
				Method addListenerMethod = EditorTracker.class.getDeclaredMethod("addEditorTrackerListener", Disposable.class, EditorTrackerListener.class);
				addListenerMethod.setAccessible(true);
				addListenerMethod.invoke(editorTracker, editorTrackerListenerDisposable, listener);
			}
		} catch (Exception e) {
			CodeTogetherCore.log("Could not setup editor activation integration", e);
		}
	}

	/**
	 * Unregisters every cached document mapped to the closed file's URI, then tears down its
	 * reference: state timer, lookup, annotations and markers. It emits closed unless the
	 * activation monitor says to ignore it. When no editor stays active, it reports an empty host
	 * location (null URI, line -1) and shows the placeholder editor. External hooks are released
	 * whenever a URI was found.
	 */
	@Override
	public void fileClosed(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
		if (!connected) {
			return;
		}

		try {
			String uri = session.modules.toURI(file);
			if (uri != null) {
				// Keys are copied first because the loop removes entries from the map it would
				// otherwise be iterating.
				Document[] documents = documentToURICache.keySet().toArray(new Document[0]);
				for (Document doc : documents) {
					String toRemove = documentToURICache.get(doc);
					if (toRemove != null && toRemove.equals(uri)) {
						doc.removeDocumentListener(this);
						documentToURICache.remove(doc);
					}
				}
				EditorReference ref = editorToReference.get(uri);
				if (ref != null && ref.uri.equals(uri)) {
					CodeTogetherCore.debug("editor closed: " + ref.uri);
					markersMonitor.fileClosed(file);
					editorToReference.remove(uri);
					ref.stateController.cancelTimer();
					EditorLookup.dispose(uri);
					editing.getAnnotationsHandler().disconnect(ref.uri);

					if (!virtualFileMonitor.shouldIgnoreClose(file)) {
						editing.emit((emitter) -> {
							emitter.closed(uri, "host");
						}, false);
					}

					if (roomService != null) {
						// update our known location if no other document is visible
						if (!EditorUtils.getActiveEditor(session.project).isPresent()) {
							editing.triggerBackoff(true);
							roomService.confirmHostRoomLocation(null, -1, null, false);
							EmptyEditor.showNoActiveFileEditor(session.project);
						}
					}
				}

				session.modules.unhookExternalIfNecessary(file);
			}
		} catch (Exception e) {
			CodeTogetherCore.log(e);
		}
	}

	@Override
	public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
	}

	@Override
	public void selectionChanged(@NotNull FileEditorManagerEvent event) {
		// Returns before any bookkeeping, including the tracker update, while the editing service
		// is handling events.
		if (!connected || editing.isHandlingEvents()) {
			return;
		}

		// Reset so only the new editor, plus what updateActiveEditors adds, is forced active.
		activeUris.clear();
		String newUri = null;
		if (event.getNewEditor() instanceof TextEditor && !virtualFileMonitor.shouldIgnoreActivation(event.getNewFile())) {
			TextEditor editor = (TextEditor) event.getNewEditor();
			newUri = getURIFor(editor);
			if (newUri != null) {
				Range range = EditorUtils.getCurrentSelection(editor);
				boolean dirty = editor.isModified();
				
				VirtualFile oldFile = event.getOldFile();
				if (oldFile != null) {
					// Stripping is switched off for the file being left and on for the one
					// entered; disconnected re-enables it for every tracked file.
					TrailingSpacesStripper.setEnabled(oldFile, false);
				}
				
				VirtualFile newFile = event.getNewFile();
				if (newFile != null) {
					TrailingSpacesStripper.setEnabled(newFile, true);
				}
				

				if (roomService != null) {
					editing.triggerBackoff(true);
					// Passes -1 as the line, where queueScrollEvent passes the visible middle
					// line; dirty tells whether the editor has unsaved changes.
					roomService.confirmHostRoomLocation(newUri, -1, range, dirty);
					EmptyEditor.ensureNoActiveFileEditorIsClosed(session.project);
				}
				activeUris.add(newUri);
			}
		}

		scheduleActiveEditorUpdate();
	}

	/**
	 * A null location always reschedules; a location already forced active needs no update.
	 */
	public void updateEditorTracker(String newLocation) {
		if (newLocation != null && activeUris.contains(newLocation)) {
			return;
		}
		scheduleActiveEditorUpdate();
	}

	public void scheduleActiveEditorUpdate() {
		// Every caller shares the one UpdateActiveEditors task and its timer.
		updateActiveEditors.schedule(250);
	}

	/**
	 * Entries whose expiry is not later than now are dropped, e.g. one stored at t+10000 survives
	 * until ten seconds after t. URIs without a reference are filtered out, and editors are only
	 * ever added to the tracker here, never removed. setActiveEditors is called only when the
	 * union's size differs from the registered list's size.
	 */
	protected void updateActiveEditors() {
		synchronized(lastRemoteEdited) {
			long now = System.currentTimeMillis();
			lastRemoteEdited = lastRemoteEdited.entrySet().stream().filter((entry) -> entry.getValue() > now)
					.collect(Collectors.toMap((entry) -> entry.getKey(), (entry) -> entry.getValue()));
			activeUris.addAll(lastRemoteEdited.keySet());
		}

		// Room locations are skipped until roomService is set. It is filled asynchronously in the
		// constructor and is null until then.
		if (roomService != null) {
			// room.location.location is the URI of that room's current location.
			activeUris.addAll(Arrays.stream(roomService.getKnownRooms()).filter((room) -> room.containsLocation())
					.map((room) -> room.location.location).collect(Collectors.toList()));
		}

		Set<Editor> activeEditors =
				activeUris.stream().map((uri) -> editorToReference.get(uri)).filter((handle) -> handle != null)
						.map((handle) -> handle.textEditor.getEditor()).collect(Collectors.toSet());
		EditorTracker editorTracker = getEditorTracker(session);
		List<? extends Editor> registeredEditors = editorTracker.getActiveEditors();
		activeEditors.addAll(registeredEditors);
		if (activeEditors.size() != registeredEditors.size()) {
			editorTracker.setActiveEditors(new ArrayList<>(activeEditors));
		}
	}

	@Override
	public void visibleAreaChanged(@NotNull VisibleAreaEvent e) {
		if (!connected) {
			return;
		}

		queueScrollEvent(e.getEditor());
	}

	@Override
	public void selectionChanged(@NotNull SelectionEvent e) {
		if (!connected) {
			return;
		}

		queueSelectionEvent(e.getEditor());
	}

	@Override
	public void caretPositionChanged(@NotNull CaretEvent event) {
		if (!connected) {
			return;
		}

		queueSelectionEvent(event.getEditor());
	}

	/**
	 * Delay passed to each reference's selection emitter on every queued event.
	 */
	private static final int SELECTION_DELAY = 100;
	/**
	 * Only documents in the cache with a live reference are relayed, and only if the
	 * StateController allows it, which it refuses while editing. The emitter reads the selection
	 * when it runs, not when it is queued, and keeps the editor and reference from its first
	 * creation.
	 */
	private void queueSelectionEvent(Editor editor) {
		if (!connected || editing.isHandlingEvents()) {
			return;
		}

		String uri = documentToURICache.get(editor.getDocument());
		if (uri != null) {
			EditorReference ref = editorToReference.get(uri);
			if (ref != null) {
				if (!ref.stateController.relaySelectionEvent()) {
					return;
				}

				if (ref.selectionChangeEmitter == null) {
					// Created once per reference; later events only reschedule it.
					ref.selectionChangeEmitter = new DeferredTask() {
						@Override
						protected void run() {
							UIUtils.runInUIAsync(() -> {
								Range range = EditorUtils.getCurrentSelection(editor);
								if (presenceService != null) {
									presenceService.trackEdittingLocation(ref.uri, range);
								}
								if (roomService != null) {
									editing.triggerBackoff(true);
									roomService.confirmHostRoomLocation(ref.uri, -1, range, ref.textEditor.isModified());
								}
							});
						}
					};
				}
				ref.selectionChangeEmitter.schedule(SELECTION_DELAY);
			}
		}
	}

	/**
	 * Reports only when the selection's start line is outside the visible lines, i.e. the view was
	 * scrolled away from the caret. It sends the middle visible line as the location. Backoff is
	 * triggered with false here, unlike the true used by the other room confirmations.
	 */
	private void queueScrollEvent(Editor editor) {
		if (!connected || editing.isHandlingEvents()) {
			return;
		}

		String uri = documentToURICache.get(editor.getDocument());
		if (uri != null) {
			EditorReference ref = editorToReference.get(uri);
			if (ref != null) {
				if (editing.getVirtualFileMonitor().shouldIgnoreScroll(ref.textEditor.getFile())) {
					return;
				}
				
				Range range = EditorUtils.getCurrentSelection(editor);
				if (roomService != null && !isSelectionInViewport(range, editor)) {
					editing.triggerBackoff(false);
					// relayScrollEvent also requires the host room's driver to be "host".
					if (ref.stateController.relayScrollEvent()) {
						roomService.confirmHostRoomLocation(uri, getMiddleLine(editor), range, ref.textEditor.isModified());
					}
				}
			}
		}
	}

	private int getMiddleLine(Editor editor) {
		Rectangle visibleArea = editor.getScrollingModel().getVisibleArea();
		int editorTopIndex = EditorUtil.yPositionToLogicalLine(editor, visibleArea.y);
		int editorBottomIndex = EditorUtil.yPositionToLogicalLine(editor, visibleArea.y + visibleArea.height);
		return Math.round((editorTopIndex + editorBottomIndex) / 2);
	}

	private boolean isSelectionInViewport(Range selectionRange, Editor editor) {
		int selectionLine = selectionRange.getStart().getLine();
		Rectangle visibleArea = editor.getScrollingModel().getVisibleArea();
		int editorTopIndex = EditorUtil.yPositionToLogicalLine(editor, visibleArea.y);
		int editorBottomIndex = EditorUtil.yPositionToLogicalLine(editor, visibleArea.y + visibleArea.height);

		if (selectionLine < editorTopIndex || selectionLine > editorBottomIndex) {
			return false;
		}
		return true;
	}

	/**
	 * Events with no stored change are ignored; these are edits in untracked URIs, edits the
	 * editing service refused, or edits made after disconnect. When beforeDocumentChange saved the
	 * full old text instead of a patch, a full diff from that text to the new text is built here.
	 */
	@Override
	public void documentChanged(@NotNull DocumentEvent event) {
		DocumentChange change;
		synchronized (documentChanges) {
			change = documentChanges.remove(event);
		}
		if (change != null) {
			EditorReference ref = editorToReference.get(change.uri);
			if (ref != null) {
				ref.stateController.relayDocumentChanged();
			}
			if (change.patchSrc != null) {
				String after = event.getDocument().getText();
				DiffMatchPatch patcher = new DiffMatchPatch();
				LinkedList<DiffMatchPatch.Diff> diffs = patcher.diff_main(change.patchSrc, after);
				patcher.diff_cleanupEfficiency(diffs);
				LinkedList<DiffMatchPatch.Patch> patches = patcher.patch_make(diffs);
				// The shape is "<length of text before the change>|<encrypted patch text>", the
				// same as the hand-built patch in beforeDocumentChange.
				change.patch = change.patchSrc.length() + "|" + connection.encrypt(patcher.patch_toText(patches), false);
			}

			// Edits applied while the editing service handles events get a 10000 ms expiry,
			// keeping the editor active through updateActiveEditors.
			if (editing.isHandlingEvents()) {
				synchronized(lastRemoteEdited) {
					lastRemoteEdited.put(change.uri, System.currentTimeMillis() + 10000);
				}
			}
			
			PsiFile psiFile = PsiDocumentManager.getInstance(session.project).getPsiFile(event.getDocument());
			if (psiFile != null && psiFile.getVirtualFile() != null) {
				testsMonitor.scheduleFileForMarkers(psiFile.getVirtualFile());
			}
			editing.emit((emitter) -> {
				editing.triggerBackoff(true);
				RevisionId beforeRevision, newRevision;
				// Reading and incrementing under one lock keeps two emits for the same URI from
				// sharing a before-revision.
				synchronized (revisionManager) {
					beforeRevision = revisionManager.current(change.uri);
					newRevision = revisionManager.increment(change.uri);
				}
				if (presenceService != null) {
					presenceService.trackEdittingActivity(change.uri);
				}
				emitter.patched(change.uri, beforeRevision, newRevision, change.patch, "host");

				if (ref != null) {
					// remember the selection, which may have shifted with the change
					Range newSelection = EditorUtils.getCurrentSelection(ref.textEditor.getEditor());
					// Remembers the selection after the edit, since the change may have shifted
					// it.
					if (ref.selection == null || !ref.selection.equals(newSelection)) {
						ref.selection = newSelection;
					}
				}
			});
		}
	}

	@Override
	public void contentsChanged(@NotNull VirtualFileEvent event) {
		VirtualFile file = event.getFile();
		if (session.modules.contains(file)) {
			Optional<TextEditor> editor = EditorUtils.getPrimaryEditorFor(file, session.project);
			if (editor.isPresent()) {
				String uri = session.modules.toURI(file);
				if (uri != null && event.isFromSave()) {
					CodeTogetherCore.debug("editor saved: " + uri);
					editing.emit((emitter) -> emitter.saved(uri));
				}
			}
		}
	}

	@Override
	public void fileMoved(@NotNull VirtualFileMoveEvent event) {
		updateEditorReference(event.getFile());
	}

	@Override
	public void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
		if ("name".equals(event.getPropertyName()))
			updateEditorReference(event.getFile());
	}

	/**
	 * Rekeys the first reference whose editor shows the moved or renamed file and updates the
	 * document cache. The break right after the map edits matters: the iterator is never advanced
	 * again after its map was changed.
	 */
	private void updateEditorReference(VirtualFile newFile) {
		Iterator<Map.Entry<String, EditorReference>> iterator = editorToReference.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, EditorReference> entry = iterator.next();
			EditorReference ref = entry.getValue();
			if (!ref.textEditor.getFile().equals(newFile))
				continue;
			String newUri = session.modules.toURI(newFile);
			String oldUri = entry.getKey();
			ref.uri = newUri;
			editorToReference.remove(oldUri);
			editorToReference.put(newUri, ref);
			documentToURICache.put(ref.textEditor.getEditor().getDocument(), newUri);
			break;
		}
	}

	public TextDocumentContentChecksum calculateChecksumForChange(DocumentChange change, Document doc) {
		TextDocumentContentChecksum checksum = new TextDocumentContentChecksum();
		checksum.firstLine = Math.max(1, change.delta.range.getStart().getLine() - 1);
		checksum.lastLine = Math.min(doc.getLineCount() - 1, change.delta.range.getEnd().getLine() + 1);
		NodeCRC32 crc32 = new NodeCRC32();
		int crc = 0;
		for (int i = checksum.firstLine; i <= checksum.lastLine; i++) {
			TextRange range = new TextRange(doc.getLineStartOffset(i), doc.getLineEndOffset(i));
			byte[] line = doc.getText(range).replaceAll("[\\n\\r]", "").getBytes(StandardCharsets.UTF_8);
			// Line breaks are stripped, and each line's CRC seeds the next, so the result depends
			// on both line content and order.
			crc = crc32.crc32l(line, crc);
		}
		checksum.checksum = crc;
		return checksum;
	}

	@Override
	public void beforeDocumentChange(@NotNull DocumentEvent event) {
		if (!connected) {
			return;
		}

		Document document = event.getDocument();
		String uri = documentToURICache.get(document);
		if (uri != null && editing.allowRelayingOfChange(uri)) {
			EditorReference ref = editorToReference.get(uri);
			if (ref != null) {
				ref.stateController.relayDocumentAboutToBeChanged();
			}

			if (takeControlOnDocumentChange) {
				editing.getEditService().ensureHostHasControl(uri);
			}

			// The document is read inside a read action, before the event is applied, so its text
			// is the pre-change text.
			ReadAction.run(() -> {
				toRange(document, event.getOffset(), event.getOldLength());
				DocumentChange change = new DocumentChange();
				change.uri = uri;
				VirtualFile file = editorToReference.get(uri).textEditor.getFile();
				assert (file != null);

				// small changes are sent as a hand-built patch with some surrounding context
				if (event.getOldLength() < 24 && event.getNewLength() < 24) {
					CharSequence realNewFragment = event.getNewLength() > 0 ? event.getNewFragment() : "";
					int realNewLength = realNewFragment.length();
					CharSequence realOldFragment = event.getOldLength() > 0 ? event.getOldFragment() : "";
					int realOldLength = realOldFragment.length();
					try {
						// An insertion at offset 100 of a 1000-character document takes 16 context
						// characters on each side, covering 84..116. Deleting 10 characters there
						// makes the pre-context 16 - 5 = 11 and the post-context 32 - 10 - 11 =
						// 11, covering 89..121.
						int prePaddingMax = 16;
						int postPaddingMax = 16;

						if (event.getOldLength() > 0) {
							prePaddingMax -= event.getOldLength() / 2;
							postPaddingMax = 32 - event.getOldLength() - prePaddingMax;
						}
						
						prePaddingMax = Math.max(4, prePaddingMax);
						postPaddingMax= Math.max(4, postPaddingMax);
						int beforeStartInclusive = Math.max(0, event.getOffset() - prePaddingMax);
						int beforePreLength = event.getOffset() - beforeStartInclusive;
						// Context unavailable before the change moves after it: an insertion at
						// offset 3 gets 3 characters before and 16 + 13 = 29 after.
						postPaddingMax += prePaddingMax - beforePreLength;
						int beforeEndExclusive = Math.min(document.getTextLength(), event.getOffset() + event.getOldLength() + postPaddingMax);
						int beforePostLength = beforeEndExclusive - event.getOffset() - event.getOldLength();

						String beforePreText = null;
						if (beforePreLength > 0) {
							beforePreText = document.getText(new TextRange(beforeStartInclusive, beforeStartInclusive + beforePreLength));
						}
						String beforePostText = null;
						if (beforePostLength > 0) {
							int postOffset = event.getOffset() + event.getOldLength();
							beforePostText = document.getText(new TextRange(postOffset, postOffset + beforePostLength));
						}
						
						// Both starts are the context start. length1 counts context plus old text
						// and length2 counts context plus new text. The diffs follow the hunk
						// order EQUAL, DELETE, INSERT, EQUAL.
						DiffMatchPatch.Patch patch = new DiffMatchPatch.Patch();
						patch.start1 = patch.start1Unix = beforeStartInclusive;
						patch.length1 = realOldLength;
						patch.start2 = patch.start2Unix = beforeStartInclusive;
						patch.length2 = realNewLength;
						
						if (beforePreText != null) {
							patch.length1 += beforePreText.length();
							patch.length2 += beforePreText.length();
						}
						if (beforePostText != null) {
							patch.length1 += beforePostText.length();
							patch.length2 += beforePostText.length();
						}
						
						if (beforePreText != null) {
							patch.diffs.add(new DiffMatchPatch.Diff(DiffMatchPatch.Operation.EQUAL, beforePreText));
						}
						if (event.getOldLength() > 0) {
							patch.diffs.add(new DiffMatchPatch.Diff(DiffMatchPatch.Operation.DELETE, String.valueOf(realOldFragment)));
						}
						if (event.getNewLength() > 0) {
							patch.diffs.add(new DiffMatchPatch.Diff(DiffMatchPatch.Operation.INSERT, String.valueOf(realNewFragment)));
						}
						if (beforePostText != null) {
							patch.diffs.add(new DiffMatchPatch.Diff(DiffMatchPatch.Operation.EQUAL, beforePostText));
						}
						// getTextLength is still the pre-change length here, matching the prefix
						// documentChanged writes.
						change.patch = document.getTextLength() + "|" + connection.encrypt(patch.toString(), false);
					} catch (Exception e) {
						CodeTogetherCore.log("Unable to calculate optimized Patch for application", e);
					}
				}

				// Big edits and failed builds fall back to the full old text, which
				// documentChanged diffs against the new text.
				if (change.patch == null) {
					change.patchSrc = document.getText();
				}
				
				// Keyed by the event object so documentChanged, called with the same event, can
				// find it.
				synchronized(documentChanges) {
					documentChanges.put(event, change);
				}
			});
		}
	}

	/**
	 * Stores the presence service and registers the current editor through getURIFor; if the room
	 * service is ready, it also reports that editor's location. Exceptions are logged rather than
	 * thrown.
	 */
	public void connected(IEditingEvents eventEmitter, IPresenceService presenceService) {
		try {
			this.presenceService = presenceService;
			EditorUtils.getActiveEditor(session.project).ifPresent((editor) -> {
				String uri = getURIFor(editor);
				if (uri != null && roomService != null) {
					editing.triggerBackoff(true);
					roomService.confirmHostRoomLocation(uri, -1, EditorUtils.getCurrentSelection(editor), editor.isModified());
				}
			});
		} catch (Exception e) {
			CodeTogetherCore.log(e);
		}
	}

	/**
	 * Stops the shared timer and detaches this monitor from every tracked editor, document and the
	 * local file system. It cancels each state timer, turns stripping back on and clears all three
	 * maps. The connected flag stays false afterwards.
	 */
	public void disconnected() {
		connected = false;
		updateActiveEditors.cancel();
		updateActiveEditorsTimer.cancel();
		
		editorToReference.values().forEach((editorReference) -> {
			Editor editor = editorReference.textEditor.getEditor();
			editor.getSelectionModel().removeSelectionListener(this);
			editor.getCaretModel().removeCaretListener(this);
			editor.getScrollingModel().removeVisibleAreaListener(this);
			editorReference.stateController.cancelTimer();
			TrailingSpacesStripper.setEnabled(editorReference.textEditor.getFile(), true);
		});
		editorToReference.clear();
		documentToURICache.keySet().forEach((doc) -> {
			doc.removeDocumentListener(this);
		});
		documentToURICache.clear();
		documentChanges.clear();
		LocalFileSystem.getInstance().removeVirtualFileListener(this);

		if (editorTrackerListenerDisposable != null) {
			Disposer.dispose(editorTrackerListenerDisposable);
			editorTrackerListenerDisposable = null;
		}
	}

	public void setTakeControlOnDocumentChange(boolean enabled) {
		this.takeControlOnDocumentChange = enabled;
	}

	/**
	 * When the editor has no file, the editor at its current location is tried instead. A module
	 * URI is preferred, with an external hook as fallback. A reference that already exists with a
	 * URI returns at once; otherwise one is created and its editor is added to the tracker's
	 * active set. That setActiveEditors call is ignored by the tracker listener because it comes
	 * from this class.
	 */
	public String getURIFor(@NotNull TextEditor editor) {
		TextEditor textEditor = editor;
		VirtualFile file = editor.getFile();
		if (file == null) {
			// see if we can do better
			FileEditorLocation location = editor.getCurrentLocation();
			if (location != null) {
				FileEditor fileEditor = location.getEditor();
				if (fileEditor instanceof TextEditor) {
					textEditor = (TextEditor) fileEditor;
				}
				file = textEditor.getFile();
			}
		}

		if (file == null) {
			CodeTogetherCore.log("Could not find file for the editor");
			return null;
		}

		String uri = session.modules.toURI(file);
		if (uri == null) {
			uri = session.modules.hookExternalIfPossible(editor);
		}
		if (uri != null) {
			EditorReference ref;
			synchronized (editorToReference) {
				ref = editorToReference.get(uri);
				// do the cheapest test first, setup if not already present
				if (ref == null || ref.uri == null) {
					if (ref == null) {
						ref = new EditorReference();
						ref.textEditor = textEditor;
						ref.uri = uri;
						ref.stateController = new StateController(textEditor.getEditor());
						EditorLookup.create(uri, textEditor);
						editorToReference.put(uri, ref);

						Set<Editor> activeEditors = new HashSet<>();
						activeEditors.add(textEditor.getEditor());
						EditorTracker editorTracker = getEditorTracker(session);
						activeEditors.addAll(editorTracker.getActiveEditors());
						editorTracker.setActiveEditors(new ArrayList<>(activeEditors));
					}
				} else {
					return ref.uri;
				}
			}

			// The document listener is added once per document, guarded by the cache. The editor
			// listeners, annotations, markers and markup listener are attached whenever this point
			// is reached.
			Optional<Document> doc = EditorUtils.getDocument(file, session.project);
			if (doc.isPresent()) {
				Document document = doc.get();
				if (!documentToURICache.containsKey(document)) {
					documentToURICache.put(document, ref.uri);
					document.addDocumentListener(this);
				}

				textEditor.getEditor().getSelectionModel().addSelectionListener(this);
				textEditor.getEditor().getCaretModel().addCaretListener(this);
				textEditor.getEditor().getScrollingModel().addVisibleAreaListener(this);

				editing.getAnnotationsHandler().connect(ref.uri, textEditor.getEditor());

				markersMonitor.fileOpened(file);
				markersMonitor.scheduleValidation(file);
				testsMonitor.scheduleFileForMarkers(file);

				final VirtualFile currentFile = file;
				final String currentUri = uri;
				// The text editor is the markup listener's parent disposable, so the listener
				// lives as long as that editor.
				final MarkupModelEx markupModel = (MarkupModelEx) DocumentMarkupModel.forDocument(document, session.project, true);
				markupModel.addMarkupModelListener(textEditor, new MarkupModelListener() {
					@Override
					public void afterAdded(@NotNull RangeHighlighterEx highlighter) {
						reportIfNeeded(highlighter);
					}

					@Override
					public void beforeRemoved(@NotNull RangeHighlighterEx highlighter) {
						reportIfNeeded(highlighter);
					}

					@Override
					public void attributesChanged(@NotNull RangeHighlighterEx highlighter, boolean renderersChanged, boolean fontStyleOrColorChanged) {
						reportIfNeeded(highlighter);
					}

					// Only supported severities count: errors always schedule validation, while
					// warnings do so only if the presence edit history contains this URI.
					private void reportIfNeeded(@NotNull RangeHighlighterEx highlighter) {
						HighlightInfo info = HighlightInfo.fromRangeHighlighter(highlighter);
						if (presenceService != null && (info != null) && DiagnosticUtils.isSupported(info.getSeverity())) {
							boolean showWarnings = presenceService.getEditHistory().stream().anyMatch((edit) -> edit.uri.equals(currentUri));
							if (HighlightSeverity.ERROR.equals(info.getSeverity()) || showWarnings) {
								markersMonitor.scheduleValidation(currentFile);
							}
						}
					}
				});
			}

			return ref.uri;
		} else {
			return null;
		}
	}

	/**
	 * A per-editor state machine: IDLE, ACTIVE_BROWSING and ACTIVE_EDITING. Every state change
	 * reschedules this task with 200. When it fires, state returns to IDLE, and the selection is
	 * re-sent first if editing. Each controller owns its own Timer, cancelled by fileClosed and
	 * disconnected.
	 */
	private final class StateController extends DeferredTask {

		private final Editor editor;
		private int state;
		private static final int IDLE = 0;
		private static final int ACTIVE_BROWSING = 1;
		private static final int ACTIVE_EDITING = 2;
		/**
		 * Set only during ensureSelectionRelayed, so that its nested queueSelectionEvent passes
		 * even while editing.
		 */
		private boolean ignoreState = false;

		public StateController(Editor editor) {
			this.editor = editor;
			this.state = IDLE;
			overrideTimer(new Timer());
		}

		/**
		 * On the first edit, the state switches to editing and the current selection is sent once
		 * before the edit is relayed.
		 */
		public void relayDocumentAboutToBeChanged() {
			if (getCurrentState() != ACTIVE_EDITING) {
				setActiveState(ACTIVE_EDITING);
				ensureSelectionRelayed();
			}
		}

		public void relayDocumentChanged() {
			setActiveState(ACTIVE_EDITING);
		}

		/**
		 * While editing, selection events are refused. From IDLE, the selection is queued once
		 * through the bypass and then the outer call queues it again; both reschedule the same
		 * emitter.
		 */
		public boolean relaySelectionEvent() {
			if (ignoreState) {
				return true;
			}
			
			if (getCurrentState() == ACTIVE_EDITING) {
				return false;
			} else {
				if (getCurrentState() == IDLE) {
					ensureSelectionRelayed();
				}
				setActiveState(ACTIVE_BROWSING);
				return true;
			}
		}

		/**
		 * The caller checks that the room service is set before calling here.
		 */
		public boolean relayScrollEvent() {
			if (getCurrentState() == ACTIVE_EDITING) {
				return false;
			} else {
				setActiveState(ACTIVE_BROWSING);
				Room myRoom = roomService.getHostRoom();
				return myRoom != null && "host".equals(myRoom.driver());
			}
		}

		private void ensureSelectionRelayed() {
			if (editor != null) {
				ignoreState = true;
				queueSelectionEvent(editor);
				ignoreState = false;
			}
		}

		void setActiveState(int state) {
			this.state = state;
			this.schedule(200);
		}

		int getCurrentState() {
			return this.state;
		}

		/**
		 * Fires after a quiet period. An editing burst ends with one more selection relay on the
		 * UI thread, then the state returns to idle.
		 */
		@Override
		protected void run() {
			if (state == ACTIVE_EDITING)
				UIUtils.runInUIAsync(() -> ensureSelectionRelayed());
			state = IDLE;
		}
	}

	static Range toRange(Document doc, int offset, int length) {
		if (offset != -1 && length != -1) {
			try {
				Range range = new Range();
				int line = doc.getLineNumber(offset);
				range.setStart(new Position(line, offset - doc.getLineStartOffset(line)));
				line = doc.getLineNumber(offset + length);
				range.setEnd(new Position(line, offset + length - doc.getLineStartOffset(line)));
				return range;
			} catch (Exception e) {
				CodeTogetherCore.log(e);
			}
		} else {
			return new Range(new Position(), new Position());
		}
		return null;
	}

	/**
	 * beforeDocumentChange sets either patch or patchSrc; documentChanged builds patch from
	 * patchSrc when only that is set.
	 */
	private static class DocumentChange {
		public TextDocumentContentChangeDelta delta;
		public String uri;
		public String patch;
		public String patchSrc;
	}

	/**
	 * Tries project.getService(Class) reflectively, silently ignoring failure, then falls back to
	 * getComponent; the result can still be null.
	 */
	private EditorTracker getEditorTracker(Session session) {
		EditorTracker editorTracker = null;
		try {
			Method getServiceMethod = session.project.getClass().getMethod("getService", Class.class);
			editorTracker = (EditorTracker) getServiceMethod.invoke(session.project, EditorTracker.class);
		} catch (Exception e) {
		}
		if (editorTracker == null) {
		    editorTracker = session.project.getComponent(EditorTracker.class);
		}
		return editorTracker;
	}

}
