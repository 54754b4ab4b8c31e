/*
 * Mirrors remote collaborative editing into the IDE for one backend connection. Patches from other
 * participants are decoded and fuzzily matched into local documents, room location changes open,
 * scroll and select the matching editor, and remote saves, closes and reverts act on editors that
 * are already open. Services arrive asynchronously in init, so several fields stay null until
 * their futures complete. Editor work goes through runInEditor, which finds or opens a TextEditor
 * for a URI, caches it in uriToEditor, and drains queued callbacks on the UI thread while
 * handlingEvent is set; emit, triggerBackoff and allowRelayingOfChange read that flag so applied
 * remote changes are not sent back out. When a patch does not apply cleanly, the file is resynced,
 * and syncingUntil keeps two syncs of one file from overlapping.
 */
package com.privavik.codetogether.idetoide.services;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.RevisionId;
import com.privavik.codetogether.apis.structs.Room;
import com.privavik.codetogether.apis.structs.RoomLocation;
import com.privavik.codetogether.idetoide.apis.IClBackendConnection;
import com.privavik.codetogether.idetoide.apis.IClEditingEvents;
import com.privavik.codetogether.idetoide.apis.IClEditingService;
import com.privavik.codetogether.idetoide.apis.IClFileEditService;
import com.privavik.codetogether.idetoide.apis.IClPresenceServiceClient;
import com.privavik.codetogether.idetoide.apis.IClRoomService;
import com.privavik.codetogether.idetoide.filesystem.SessionVirtualFile;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.idetoide.ui.visuals.ClAnnotationsHandler;
import com.privavik.codetogether.idetoide.util.ClEditorLookup;
import com.privavik.codetogether.idetoide.util.ClRevisionManager;
import com.privavik.codetogether.ui.editor.EmptyEditor;
import com.privavik.codetogether.ui.visuals.ClEditorEnhancerManager;
import com.privavik.codetogether.ui.visuals.DriverShellTracker;
import com.privavik.codetogether.ui.visuals.PseudoAloneManager;
import com.privavik.codetogether.util.BufferTextWrapper;
import com.privavik.codetogether.util.DiffMatchPatch;
import com.privavik.codetogether.util.DiffMatchPatch.Diff;
import com.privavik.codetogether.util.DiffMatchPatch.MatchResult;
import com.privavik.codetogether.util.DiffMatchPatch.Patch;
import com.privavik.codetogether.util.DiffMatchPatch.Text;
import com.privavik.codetogether.util.DocumentTextWrapper;
import com.privavik.codetogether.util.DocumentTextWrapper.DoReplaceResult;
import com.privavik.codetogether.util.DocumentUtils;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.codetogether.util.LSPContextUtils;
import com.privavik.codetogether.util.TaskUtils;
import com.privavik.codetogether.util.UIUtils;
import com.privavik.eclipse.lsp4j.CallHierarchyItem;
import com.privavik.eclipse.lsp4j.Position;
import com.privavik.eclipse.lsp4j.PositionContext;
import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.TextDocumentPositionParams;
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
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.LineSeparator;

import java.awt.Component;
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

/**
 * Handles editing events coming from the session: applies remote patches to
 * local documents, follows room locations, and handles remote saves, closes
 * and syncs.
 */
public class ClEditingEventsHandler implements IClEditingEvents, IClRoomService.IClRoomLocationListener {

    /**
     * Callback that emit and emitForced hand the resolved editing service to, so callers can send
     * an event without holding the service reference themselves.
     */
    public interface EmitRunnable {
        void run(IClEditingService emitter);
    }

    /**
     * Per-URI editor state kept in uriToEditor; runInEditor, setCloseWhenDeactivated and patched
     * synchronize on the instance itself while they read or change these fields.
     */
    public static class EditorHandle {
        /**
         * Set by runInEditor when called with applyingEdit and cleared in patched's finally block;
         * while it is set, further runInEditor calls for the URI only queue their callback and
         * schedule no UI pass.
         */
        public boolean processingEdit;
        public TextEditor editor;
        /**
         * Callbacks waiting to run against this editor, drained first-in first-out on the UI
         * thread by runInEditor; the list is synchronized because callers on other threads append
         * to it.
         */
        public List<RunOnEditor> pendingRun = Collections.synchronizedList(new ArrayList<>());
        /**
         * Set to true for every handle runInEditor creates; when another file is opened with
         * activation, the currently active editor is closed if its handle carries this flag.
         */
        public boolean closeWhenDeactivated = false;
    }

    /**
     * Keyed by session URI; entries are removed by EditorListener when the IDE closes the file,
     * and replaced by runInEditor when the cached editor is disposed or points at a different
     * path.
     */
    private final Map<String, EditorHandle> uriToEditor = Collections.synchronizedMap(new HashMap<>());

    private final FileEditorManagerListener editorListener = new EditorListener();
    /**
     * True for the duration of each UI pass of runInEditor, and reset in its finally block; emit,
     * triggerBackoff and allowRelayingOfChange read it to tell local actions from changes this
     * class is applying.
     */
    private boolean handlingEvent;
    private ClSession session;
    private ClEditorMonitor editorsMonitor;
    private IClEditingService eventEmitter;
    private IClPresenceServiceClient presenceServiceClient;
    private ClRevisionManager revisionManager;
    private IClBackendConnection connection;

    private EditorUtils.ActivationMonitor virtualFileMonitor;

    private IClRoomService roomService;

    private IClFileEditService editService;
    private ClAnnotationsHandler annotationsHandler;
    private PseudoAloneManager pseudoAlone;

    private ClEditorEnhancerManager editorEnhancer;

    /**
     * Maps a file to the time in milliseconds until which a sync is considered in progress; a sync
     * started at time t blocks others for the file until t + 15000 or until its reload finishes
     * and removes the entry.
     */
    private Map<VirtualFile, Long> syncingUntil = Collections.synchronizedMap(new HashMap<>());

    // backoff from local movement is suppressed until this time after a remote reveal
    private long lastRemoteRevealExpiresAt = System.currentTimeMillis() + 2000L;

    /**
     * Created lazily by the pseudoAlone manager the first time it becomes active and then reused,
     * being stopped and restarted as activity changes.
     */
    protected DriverShellTracker shellTracker;

    private String lastMyRoom;

    /**
     * Drops the cached handle when the IDE closes a file, so the next runInEditor looks the editor
     * up again instead of using a disposed one.
     */
    private class EditorListener implements FileEditorManagerListener {

        @Override
        public void fileClosed(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
            // The panel file named "CodeTogether" is never tracked, so its closing is ignored.
            if (file.getName().equals("CodeTogether"))
                return;

            String uri = session.toURI(file);

            if (uri == null)
                return; // perhaps not our file

            uriToEditor.remove(uri);
        }

    }

    /**
     * Must run before other events arrive: session, connection and revision manager are set
     * synchronously, while the editing, presence and room services resolve later, leaving
     * eventEmitter, presenceServiceClient, roomService and editorsMonitor null until then.
     */
    @Override
    public void init(IClBackendConnection connection) {
        this.session = ClSessionManager.getInstance().getFor(connection);
        this.connection = connection;
        this.revisionManager = ClRevisionManager.INSTANCE;

        CompletableFuture<IClEditingService> editingFuture = connection.getService(IClEditingService.class);
        CompletableFuture<IClPresenceServiceClient> presenceFuture = connection
            .getService(IClPresenceServiceClient.class);
        // The annotations handler needs the presence client, so it is only built once both the
        // editing and presence futures have completed.
        CompletableFuture.allOf(editingFuture, presenceFuture).thenRun(() -> {
            this.eventEmitter = editingFuture.join();
            this.presenceServiceClient = presenceFuture.join();
            this.annotationsHandler = new ClAnnotationsHandler(session, presenceServiceClient, this);
        });
        // The subscription keeps uriToEditor in line with editors the user closes; the topic
        // constant comes from the FileEditorManagerListener interface that EditorListener
        // implements.
        session.project.getMessageBus().connect()
            .subscribe(EditorListener.FILE_EDITOR_MANAGER, this.editorListener);

        CompletableFuture<IClRoomService> roomServiceFuture = connection.getService(IClRoomService.class);
        roomServiceFuture.thenAccept(roomService -> {
            this.roomService = roomService;
            this.virtualFileMonitor = new EditorUtils.ActivationMonitor();
            // The editor monitor depends on the room service, so it is built here; it is connected
            // to the presence client on the UI thread only after that future also completes.
            this.editorsMonitor = new ClEditorMonitor(this, roomService, virtualFileMonitor, session);
            CompletableFuture.allOf(presenceFuture).thenRun(() -> {
                UIUtils.runInUIAsync(() -> {
                    editorsMonitor.connected(presenceFuture.join());
                });
            });

            // Room listeners are registered after editorsMonitor exists, because location changes
            // are handled through runInEditor, which reads it.
            roomService.addRoomLocationListener(this);
            roomService.hookEditing(this);
            // For each changed room that is mine: with no location but other participants, the
            // placeholder editor is shown; otherwise it is closed. For example, a room of two
            // without a location shows the placeholder, and a room holding only me closes it.
            roomService.addRoomsChangedListener(changed -> {
                for (Room next : changed) {
                    if (roomService.isMyRoom(next)) {
                        if (!next.containsLocation()) {
                            // move out of room with only me
                            if (next.participants.length > 1) {
                                // still in a room with others, should only get another room location soon
                                EmptyEditor.showNoActiveFileEditor(session.project);
                            } else
                                EmptyEditor.ensureNoActiveFileEditorIsClosed(session.project);
                        } else
                            EmptyEditor.ensureNoActiveFileEditorIsClosed(session.project);
                    }
                }
            });
        });

        // Anonymous manager created with false and the connection's drive permission; it forwards
        // room location changes to this handler and starts or stops the shell tracker as it
        // becomes active or inactive.
        this.pseudoAlone = new PseudoAloneManager(false, connection.getPermissions().canDrive(),
            session.project) {

            // Last isDriving value reported to isActiveChanged; the tracker callback reads it to
            // decide whether to announce that this participant is still driving.
            private boolean driving = true;

            @Override
            public void roomLocationChanged(Room room) {
                ClEditingEventsHandler.this.roomLocationChanged(room);
            }

            @Override
            public void isActiveChanged(boolean isActive, boolean isDriving) {
                driving = isDriving;
                if (isActive) {
                    if (shellTracker == null) {
                        shellTracker = new DriverShellTracker(session.project) {

                            @Override
                            public void emitStillActive(int maintainInMS, boolean codingAction) {
                                if (codingAction || driving)
                                    pseudoAlone.emittingEvents(false);
                                if (driving) {
                                    roomService.emitStillDriving(maintainInMS);
                                }
                            }
                        };
                    }
                    // The tracker is reused across activations, so only the first activation
                    // constructs it.
                    shellTracker.start();
                } else {
                    if (shellTracker != null)
                        shellTracker.stop();
                }
            }
        };
        // attach the editor enhancer once presence and room services are available
        CompletableFuture.allOf(presenceFuture, roomServiceFuture).thenRun(() -> {
            // Walks up from the first active editor's component looking for a JPanel whose parent
            // is EditorsSplitters, and attaches the enhancer to that panel; if no such ancestor
            // exists the enhancer stays null and a later successful sync tries again.
            EditorUtils.waitForFirstActiveEditor().thenAccept(editor -> {
                UIUtils.runInUIAsync(() -> {
                    Component parent = editor.getComponent().getParent();
                    while (parent != null) {
                        Component mainEditorsPanel = parent;
                        parent = parent.getParent();
                        // Each step checks a child and its parent: for a chain editor, A, panel B,
                        // EditorsSplitters, the loop stops once parent is the splitters and the
                        // remembered child B is a JPanel.
                        if (parent instanceof EditorsSplitters && mainEditorsPanel instanceof JPanel) {
                            editorEnhancer = new ClEditorEnhancerManager(pseudoAlone, presenceServiceClient,
                                roomService, session.participant.id,
                                (JPanel) mainEditorsPanel);
                            break;
                        }
                    }
                });
            });
        });
    }

    /**
     * Removes annotations and disposes the enhancer only when they were created, and disconnects
     * the editor monitor.
     */
    @Override
    public void dispose() {
        if (annotationsHandler != null)
            annotationsHandler.removeAnnotations();
        editorsMonitor.disconnected();
        if (editorEnhancer != null)
            editorEnhancer.dispose();
    }

    @Override
    public void formatted(String uri) {
        // TODO:formatted
    }

    /**
     * Syncs a single URI from its source: missing files and files still inside their syncing
     * window are skipped, and only a document IntelliJ already caches is reloaded, so syncing
     * never loads a file that was not open.
     */
    @Override
    public void sync(String uri) {
        VirtualFile file = session.toFile(uri);
        if (file == null || !file.exists())
            return;

        Long syncingExpiresAt = syncingUntil.get(file);
        if (syncingExpiresAt != null && System.currentTimeMillis() < syncingExpiresAt)
            return; // already syncing

        // The cached document is read inside a read action, and the reload itself runs
        // asynchronously through sync(file, document).
        ReadAction.run(() -> {
            Document document = FileDocumentManager.getInstance()
                .getCachedDocument(file); // don't attempt to open
                                          // files just for syncing
            if (document != null) {
                // After a successful sync this is a second chance to attach the editor enhancer if
                // init found no suitable panel.
                sync(file, document).thenAcceptAsync(synced -> {
                    if (!synced)
                        return;
                    // create the editor enhancer if it is still missing
                    UIUtils.runInUIAsync(() -> {
                        // Same panel search as in init, but starting from the currently selected
                        // editor; it returns without an enhancer when the top of the hierarchy is
                        // reached.
                        if (editorEnhancer == null) {
                            FileEditor editor = FileEditorManager.getInstance(session.project).getSelectedEditor();
                            Component parent = editor.getComponent().getParent();

                            while (true) {
                                if (parent == null)
                                    return;

                                Component mainEditorsPanel = parent;
                                parent = parent.getParent();
                                if (parent instanceof EditorsSplitters && mainEditorsPanel instanceof JPanel) {
                                    editorEnhancer = new ClEditorEnhancerManager(pseudoAlone, presenceServiceClient,
                                        roomService, session.participant.id,
                                        (JPanel) mainEditorsPanel);
                                    break;
                                }
                            }
                        }
                    });
                });
            }
        });
    }

    /**
     * Duplicate URIs are collapsed through a set so each file is synced once per call; an empty
     * array does nothing.
     */
    @Override
    public void syncMulti(String[] uris) {
        if (uris.length > 0) {
            Set<String> uriSet = new HashSet<>(Arrays.asList(uris));
            uriSet.forEach(this::sync);
        }
    }

    /**
     * Only SessionVirtualFile instances can be synced; any other file, or one already inside its
     * syncing window, completes the future with false. Otherwise the file is claimed for 15
     * seconds, and after the session file reports a sync the document is reloaded from disk and
     * the future completes with true.
     */
    public CompletableFuture<Boolean> sync(VirtualFile file, Document document) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        if (file instanceof SessionVirtualFile) {
            SessionVirtualFile sessionFile = (SessionVirtualFile) file;
            Long syncingExpiresAt = syncingUntil.get(file);
            if (syncingExpiresAt != null && System.currentTimeMillis() < syncingExpiresAt) {
                // already syncing
                result.complete(false);
                return result;
            }
            syncingUntil.put(file, System.currentTimeMillis() + 15000L);
            // The reload runs in a background read task through runInEditor, so it happens on the
            // UI thread with handlingEvent set and is not relayed as a local edit.
            sessionFile.sync().thenAcceptAsync(synced -> {
                if (synced)
                    TaskUtils.runBackgroundReadTask("Syncing...", () -> {
                        // Neither opens nor activates an editor; when one is tracked its document
                        // is reloaded, otherwise the fallback below runs.
                        runInEditor(sessionFile.getUri(), false, false, false, handle -> {
                            FileDocumentManager.getInstance()
                                .reloadFromDisk(document);
                            syncingUntil.remove(file);
                            result.complete(true);
                        }, () -> {
                            // Without an editor, the document is reloaded only if IntelliJ still
                            // caches one for the file; in both branches the claim is released and
                            // the future completes with true.
                            if (FileDocumentManager.getInstance().getCachedDocument(file) != null) {
                                // can't afford opening a file just for syncing
                                // unless the client already has an instance open
                                // (ie: either opened or dirty, not tracked etc)
                                FileDocumentManager.getInstance()
                                    .reloadFromDisk(document);
                            }
                            syncingUntil.remove(file);
                            result.complete(true);
                        });
                    }, session.project);
            });
        } else
            result.complete(false);
        return result;
    }

    /**
     * Saves the local document when an editor for the URI exists or can be found; no editor is
     * opened for it, and any failure during saving is swallowed so one bad save does not break
     * event handling.
     */
    @Override
    public void saved(String uri, String authorId) {
        runInEditor(uri, false, false, handle -> {
            try {
                Document doc = handle.editor.getEditor().getDocument();
                runWithoutChangingControl(() -> {
                    EditorUtils.save(doc);
                });
            } catch (Exception ex) {
                // ignore
            }
        });
    }

    /**
     * Closes the local editor only when the author shares my room, the pseudo-alone manager does
     * not ignore changes from that room, and an editor for the URI is already tracked.
     */
    @Override
    public void closed(String uri, String authorId) {
        Room myRoom = roomService.getMyRoom();
        if (myRoom != null) {
            // Membership is checked against my room's participant ids, so closes by participants
            // in other rooms leave my editors open.
            boolean isMyRoom = Arrays.asList(myRoom.participants).contains(authorId)
                    && !pseudoAlone.shouldIgnoreRoomChangeFromAnother(myRoom);
            if (isMyRoom && uriToEditor.containsKey(uri))
                runInEditor(uri, false, false, false,
                    handle -> EditorUtils.close(handle.editor, session.project,
                        virtualFileMonitor));
        }
    }

    /**
     * Only a close-and-revert whose author is "host" has an effect: the editor is closed when the
     * host shares my room, and the file is resynced in every case, including when no editor is
     * open.
     */
    @Override
    public void closedAndReverted(String uri, String authorId) {
        Room myRoom = roomService.getMyRoom();
        boolean close = myRoom != null && Arrays.asList(myRoom.participants).contains(authorId)
                && !pseudoAlone.shouldIgnoreRoomChangeFromAnother(myRoom);

        runInEditor(uri, false, false, false, handle -> {
            if (authorId.equals("host")) {
                if (close)
                    EditorUtils.close(handle.editor, session.project, virtualFileMonitor);
                sync(uri);
            }
        }, () -> {
            if (authorId.equals("host"))
                // if closed fully, try syncing anyways
                sync(uri);
        });
    }

    @Override
    public void runWithoutChangingControl(Runnable run) {
        // TODO:runWithoutChangingControl
        run.run();
    }

    /**
     * Skipped while this class is applying a remote event. A non-driver request is also skipped
     * inside the reveal window: after a remote reveal at time t the window lasts until at least t
     * + 500, so a local move at t + 200 without requestDriver is ignored.
     */
    public void triggerBackoff(boolean requestDriver) {
        if (isHandlingEvents())
            return;

        // allow drivers or readers moving without events to trigger block
        if (!requestDriver && System.currentTimeMillis() < lastRemoteRevealExpiresAt)
            return;

        pseudoAlone.emittingEvents(requestDriver);
    }

    /**
     * Follows my room's location: changes to other rooms are ignored, a switch to another room
     * resets the backoff, my own moves are ignored except the first event, and a room without a
     * location shows the placeholder editor.
     */
    @Override
    public void roomLocationChanged(Room room) {
        Room myRoom = roomService.getMyRoom();
        if (!myRoom.id.equals(room.id))
            return;

        boolean firstTime = this.lastMyRoom == null;
        if (this.lastMyRoom != null && !this.lastMyRoom.equals(room.id))
            pseudoAlone.resetBackoff();
        this.lastMyRoom = room.id;

        if (!firstTime && session.participant.id.equals(room.driver()))
            return; // from myself

        if (pseudoAlone.shouldIgnoreRoomChangeFromAnother(room))
            return;

        if (!room.containsLocation()) {
            EmptyEditor.showNoActiveFileEditor(session.project);
            return;
        }

        String uri = room.location.location;
        Range range = room.location.selection;
        int middleLine = room.location.middleLine;

        session.toFile(uri);

        // Opens and activates the editor if needed, scrolls to the driver's middle line when one
        // is given, and selects the remote range.
        runInEditor(uri, true, true, handle -> {
            virtualFileMonitor.scrollingFile(handle.editor.getFile());

            if (middleLine >= 0)
                scrollToMiddleLine(handle.editor, middleLine);

            Caret caret = handle.editor.getEditor().getCaretModel()
                .getPrimaryCaret();
            // The current primary selection is converted to a Range in the same form as the remote
            // one so the two can be compared directly.
            Range currentRange = ClEditorMonitor.toRange(handle.editor.getEditor().getDocument(),
                caret.getSelectionStart(), caret.getSelectionEnd() - caret.getSelectionStart());

            if (range != null && currentRange.equals(range))
                return; // nothing to do

            // A null remote range keeps the current selection, which is still reported to presence
            // and reselected below.
            Range newRange = range == null ? currentRange : range;

            EmptyEditor.ensureNoActiveFileEditorIsClosed(session.project);

            if (presenceServiceClient != null)
                presenceServiceClient.trackEditingLocation(uri, newRange);

            // after revealing the remote selection, suppress backoff for a short while
            if (EditorUtils.select(handle.editor, newRange))
                lastRemoteRevealExpiresAt = Math.max(lastRemoteRevealExpiresAt, System.currentTimeMillis() + 500L);

        });
    }

    /**
     * Centers the viewport on the given zero-based logical line at column 0.
     */
    private void scrollToMiddleLine(TextEditor textEditor, int driverMiddleLine) {
        textEditor.getEditor().getScrollingModel().scrollTo(new LogicalPosition(driverMiddleLine, 0), ScrollType.CENTER);
    }

    public IClPresenceServiceClient getPresenceServiceClient() {
        return presenceServiceClient;
    }

    public ClAnnotationsHandler getAnnotationsHandler() {
        return this.annotationsHandler;
    }

    public PseudoAloneManager getPseudoAloneManager() {
        return pseudoAlone;
    }

    public EditorUtils.ActivationMonitor getVirtualFileMonitor() {
        return virtualFileMonitor;
    }

    /**
     * Applies a remote patch: own patches are ignored, and for a file never loaded only the
     * author's editing location is recorded. The payload is "<original length>|<encrypted patch
     * text>", so "120|..." gives an original length of 120 and the rest is decrypted and parsed
     * into patches.
     */
    @Override
    public void patched(String uri, RevisionId before, RevisionId after, String patchesEnc, String author) {
        if (session.participant.id.equals(author)) {
            return;
        }

        VirtualFile file = session.toFileCached(uri);
        if (file == null || !((SessionVirtualFile) file).wasEverLoaded()) {
            trackRemoteEdit(uri, author);
            // unable to sync yet as long as we never
            // loaded the file
            return;
        }

        // patch transformation is done during runInEditor based on actual position we want to modify

        int loc = patchesEnc.indexOf('|');
        // The sender's document length before the patch; comparing it with the local length
        // estimates how far local offsets have drifted.
        int originalDocLength = Integer.parseInt(patchesEnc.substring(0, loc));
        DiffMatchPatch patcher = new DiffMatchPatch();
        LinkedList<Patch> patches = patcher.patch_fromText(connection.decrypt(patchesEnc.substring(loc + 1), false));

        // Patches from participants of my room may open an editor; patches from others only touch
        // an editor that is already open or a cached document.
        boolean myRoom = roomService.getMyRoom() != null && roomService.getMyRoom().contains(author);

        trackRemoteEdit(uri, author);

        // applyingEdit marks the handle busy so later calls only queue their callback; the finally
        // block clears the flag again.
        runInEditor(uri, myRoom, false, true, handle -> {
            try {
                // Line count before applying, used afterwards to detect whether the patch added or
                // removed lines.
                int linesBefore = handle.editor.getEditor().getDocument().getLineCount();

                VirtualFile docFile = handle.editor.getFile();
                // Rewrites single-patch offsets and diff text for the local line separator before
                // any matching.
                preparePatches(docFile, patches);

                // Completed by the text wrapper's finish once the change is committed, or directly
                // with a failure result below.
                CompletableFuture<DoReplaceResult> appliedFuture = new CompletableFuture<>();

                Document doc = handle.editor.getEditor().getDocument();
                if (doc == null)
                    return;
                boolean success = false;
                // A match distance of 20 with threshold 0.2 only accepts matches close to the
                // expected offset and close to the expected text.
                patcher.Match_Distance = 20; // try to match at exact location
                patcher.Match_Threshold = 0.2f;
                String lineSeparator = docFile.getDetectedLineSeparator();
                if (lineSeparator == null)
                    lineSeparator = LineSeparator.getSystemLineSeparator()
                        .getSeparatorString();
                // With a two-character separator, one is added per line to bring the local length
                // in line with the sender's. For example, a document of 100 characters in 10 lines
                // gives 110, so an original length of 110 yields a shift of 0.
                int docLengthDiff = ((lineSeparator.length() == 2) ? doc.getLineCount() : 0);
                // Positive when the local document is longer than the sender's was, negative when
                // it is shorter.
                int docLengthShift = doc.getTextLength() + docLengthDiff - originalDocLength;
                // Multi-patch changes widen the search to 1.5 times the length shift, with a
                // minimum of 100: a shift of 200 gives 300, a shift of 20 gives 100.
                if (isBiggerChange(patches)) {
                    // this is a bigger change which
                    // should happen outside the
                    // selection or current caret
                    // position. In order to
                    // facilitate the use of buffer it
                    // will recreate the entire content
                    // of the document, which loses
                    // caret information and other
                    // markers
                    patcher.Match_Distance = Math.max(Math.abs((int) (docLengthShift * 1.5)), 100);
                    // A buffer wrapper with the separator is used when the file uses a
                    // multi-character separator or contains CRLF; otherwise the document is
                    // patched directly.
                    boolean convertCRLF = lineSeparator.length() > 1
                            || ((SessionVirtualFile) handle.editor.getFile()).isContainsCRLF();
                    Text target = convertCRLF
                            ? new BufferTextWrapper(doc, lineSeparator, session.project)
                            : new DocumentTextWrapper(doc, session.project);
                    // Patches are shifted by half of the length difference as a middle guess
                    // between the sender's offsets and the fully shifted ones.
                    if (applyPatches(patcher, patches, target, uri, handle.editor, docLengthShift / 2,
                        appliedFuture))
                        success = true;
                } else {
                    Text target = new DocumentTextWrapper(doc, session.project);
                    try {
                        // A single patch is matched both at its own offset and at the fully
                        // shifted one. match1 is chosen when it was found and either scores lower
                        // or match2 was not found; otherwise match2 is used. For example, match1
                        // at 40 scoring 0.1 beats match2 at 90 scoring 0.3.
                        if (Math.abs(docLengthShift) > 5) {
                            // attempt first at exact location
                            // otherwise try at shifted
                            // location in order to overcome
                            // out-of-synch document
                            // skeletals
                            MatchResult match1 = matchPatch(patcher, patches.get(0), target, 0);
                            MatchResult match2 = matchPatch(patcher, patches.get(0), target, docLengthShift);
                            MatchResult match = ((match1.loc >= 0)
                                    && ((match1.score < match2.score) || (match2.loc < 0)))
                                            ? match1 // first one best match
                                            : match2; // whatever
                            // When a change is not bigger it holds at most one patch, so applying
                            // the first patch applies the whole change.
                            if (match.loc >= 0 && applyPatchAt(patcher, patches.get(0), target, uri, handle.editor,
                                match.loc, appliedFuture))
                                success = true;
                        } else {
                            if (applyPatches(patcher, patches, target, uri, handle.editor, 0, appliedFuture))
                                success = true;
                        }
                    } catch (Exception ex) {
                        CodeTogetherCore.log("Unable to match or apply patch", ex);
                    }
                    // If the targeted attempts fail or throw, the patches are tried again anywhere
                    // within 1000 characters of the half-shifted offsets.
                    if (!success) {
                        patcher.Match_Distance = 1000; // try anywhere
                        if (applyPatches(patcher, patches, target, uri, handle.editor, docLengthShift / 2,
                            appliedFuture))
                            success = true;
                    }
                }
                // Completing with a failed result immediately sends the callback below straight to
                // the resync branch.
                if (!success) {
                    // optimization: skip waiting
                    appliedFuture
                        .complete(new DoReplaceResult(false, -1));
                }

                // On a clean apply the author's caret location, revision and activity are updated;
                // otherwise the whole file is resynced from its source to recover from the
                // mismatch.
                appliedFuture.thenAccept(doReplaceResult -> {
                    if (doReplaceResult.isCleanApply) {
                        // reposition caret
                        if (doReplaceResult.caretOffset != -1) {
                            // Finds a known room driven by the author and reports its location
                            // with the selection collapsed at the new caret offset, so followers
                            // see the caret where the edit landed.
                            Arrays.stream(roomService.getKnownRooms())
                                .filter(room -> author.equals(room.driver()))
                                .findAny()
                                .ifPresent(room -> {
                                    RoomLocation roomLocation = RoomLocation.copy(room.location);
                                    roomLocation.selection = ClEditorMonitor.toRange(doc,
                                        doReplaceResult.caretOffset, 0);
                                    roomService.roomLocationChanged(room.id, roomLocation);
                                });

                        }

                        // The revision advances only on a clean apply, so a failed patch leaves
                        // the previous revision in place until the resync.
                        revisionManager.update(uri, after);
                        if (presenceServiceClient != null)
                            presenceServiceClient.trackEditingActivity(uri);

                        int linesAfter = handle.editor.getEditor().getDocument().getLineCount();
                        // When the line count changed, the reveal window is extended by 500 ms so
                        // triggerBackoff ignores non-driver requests during that time.
                        if (linesBefore != linesAfter)
                            lastRemoteRevealExpiresAt = Math.max(lastRemoteRevealExpiresAt,
                                System.currentTimeMillis() + 500L);
                    } else {
                        sync(handle.editor.getFile(), doc);
                    }
                });
            } finally {
                // Cleared even when applying throws, so later runInEditor calls for this URI
                // schedule UI passes again.
                synchronized (handle) {
                    handle.processingEdit = false;
                }
            }
        }, () -> {
            // no editor available, apply to the cached document if any
            Document doc = FileDocumentManager.getInstance().getCachedDocument(file);
            // Without an editor, the same matching strategy runs against the cached document, and
            // an unloaded file is left alone.
            if (doc == null)
                return;
            CompletableFuture<DoReplaceResult> appliedFuture = new CompletableFuture<>();
            int linesBefore = doc.getLineCount();

            // The cached file's line separator decides how the patch offsets and diff text are
            // converted.
            preparePatches(file, patches);

            try {
                boolean success = false;
                patcher.Match_Distance = 20; // try to match at exact location
                patcher.Match_Threshold = 0.2f;
                String lineSeparator = file.getDetectedLineSeparator();
                if (lineSeparator == null)
                    lineSeparator = LineSeparator.getSystemLineSeparator()
                        .getSeparatorString();
                int docLengthDiff = ((lineSeparator.length() == 2) ? doc.getLineCount() : 0);
                int docLengthShift = doc.getTextLength() + docLengthDiff - originalDocLength;
                if (isBiggerChange(patches)) {
                    // this is a bigger change which
                    // should happen outside the
                    // selection or current caret
                    // position. In order to
                    // facilitate the use of buffer it
                    // will recreate the entire content
                    // of the document, which loses
                    // caret information and other
                    // markers
                    patcher.Match_Distance = Math.max(Math.abs((int) (docLengthShift * 1.5)), 100);
                    boolean convertCRLF = lineSeparator.length() > 1
                            || ((SessionVirtualFile) file).isContainsCRLF();
                    Text target = convertCRLF
                            ? new BufferTextWrapper(doc, lineSeparator, session.project)
                            : new DocumentTextWrapper(doc, session.project);
                    // Passing no editor makes the wrapper commit its change directly instead of
                    // through the editor lookup.
                    if (applyPatches(patcher, patches, target, uri, null, docLengthShift / 2, appliedFuture))
                        success = true;
                } else {
                    Text target = new DocumentTextWrapper(doc, session.project);
                    try {
                        if (Math.abs(docLengthShift) > 5) {
                            // attempt first at exact location
                            // otherwise try at shifted
                            // location in order to overcome
                            // out-of-synch document
                            // skeletals
                            MatchResult match1 = matchPatch(patcher, patches.get(0), target, 0);
                            MatchResult match2 = matchPatch(patcher, patches.get(0), target, docLengthShift);
                            MatchResult match = ((match1.loc >= 0)
                                    && ((match1.score < match2.score) || (match2.loc < 0)))
                                            ? match1 // first one best match
                                            : match2; // whatever
                            if (match.loc >= 0 && applyPatchAt(patcher, patches.get(0), target, uri, null, match.loc,
                                appliedFuture))
                                success = true;
                        } else {
                            if (applyPatches(patcher, patches, target, uri, null, 0, appliedFuture))
                                success = true;
                        }
                    } catch (Exception ex) {
                        CodeTogetherCore.log("Unable to match or apply patch", ex);
                    }
                    if (!success) {
                        patcher.Match_Distance = 1000; // try anywhere
                        if (applyPatches(patcher, patches, target, uri, null, docLengthShift / 2, appliedFuture))
                            success = true;
                    }
                }
                if (!success) {
                    // optimization: skip waiting
                    appliedFuture
                        .complete(new DoReplaceResult(false, -1));
                }

                // Same follow-up as the editor branch, using the cached document for caret
                // conversion and line counts.
                appliedFuture.thenAccept(doReplaceResult -> {
                    if (doReplaceResult.isCleanApply) {
                        // reposition caret
                        if (doReplaceResult.caretOffset != -1) {
                            Arrays.stream(roomService.getKnownRooms())
                                .filter(room -> author.equals(room.driver()))
                                .findAny()
                                .ifPresent(room -> {
                                    RoomLocation roomLocation = RoomLocation.copy(room.location);
                                    roomLocation.selection = ClEditorMonitor.toRange(doc,
                                        doReplaceResult.caretOffset, 0);
                                    roomService.roomLocationChanged(room.id, roomLocation);
                                });

                        }

                        revisionManager.update(uri, after);
                        if (presenceServiceClient != null)
                            presenceServiceClient.trackEditingActivity(uri);

                        int linesAfter = doc.getLineCount();
                        if (linesBefore != linesAfter)
                            lastRemoteRevealExpiresAt = Math.max(lastRemoteRevealExpiresAt,
                                System.currentTimeMillis() + 500L);
                    } else {
                        sync(file, doc);
                    }
                });
            } catch (Exception ex) {
                // Any failure in the cached-document path is logged and the patch is dropped
                // without a resync.
                CodeTogetherCore.log(ex);
            }
        });
    }

    /**
     * Uses the first known room that contains the author; its selection is reported only when that
     * room's location is this URI, otherwise the remote edit is tracked with a null range.
     */
    private void trackRemoteEdit(String uri, String author) {
        Range range = null;
        Room[] rooms = roomService.getKnownRooms();
        if (rooms != null) {
            for (Room room : rooms) {
                if (room.contains(author)) {
                    if (room.containsLocation() && uri.equals(room.location.location))
                        range = room.location.selection;
                    break;
                }
            }
        }

        presenceServiceClient.trackEditingRemote(uri, range);
    }

    /**
     * A change counts as bigger when it has more than one patch or any patch lacks a Unix-based
     * start offset; a single patch with both offsets set is not bigger.
     */
    private boolean isBiggerChange(LinkedList<Patch> patches) {
        if (patches.size() > 1)
            return true;
        return patches.stream().anyMatch(patch -> patch.start1Unix == null || patch.start2Unix == null);
    }

    /**
     * Only applies to single-patch changes: start offsets are replaced by their Unix-based values,
     * and when the local separator has two characters each diff's text is converted to LF and the
     * patch lengths shrink by the removed characters.
     */
    private void preparePatches(VirtualFile file, LinkedList<Patch> patches) {
        if (isBiggerChange(patches))
            return;
        // ensure proper meaning for patches given local line separators (may have to convert multiline diff text_ )
        // this may end up in trouble if the undelying buffer contains lines
        // separated with a different separator than the one used in the editor
        // but this is likely rare.
        String lineSeparator = file.getDetectedLineSeparator();
        if (lineSeparator == null)
            lineSeparator = LineSeparator.getSystemLineSeparator()
                .getSeparatorString();
        for (Patch next : patches) {
            next.start1 = next.start1Unix;
            next.start2 = next.start2Unix;
            // Like patched(), a missing detected separator falls back to the system separator.
            if (lineSeparator.length() > 1) {
                // For example, an EQUAL diff "a\r\nb" of 4 characters becomes "a\nb" of 3,
                // reducing both length1 and length2 by 1; DELETE only shortens length1 and INSERT
                // only length2.
                for (Diff diff : next.diffs) {
                    int realLength = diff.text.length();
                    diff.text = StringUtil.convertLineSeparators(diff.text, LineSeparator.LF.getSeparatorString());
                    int removedCharacters = realLength - diff.text.length();
                    if (realLength != diff.text.length()) {
                        switch (diff.operation) {
                        case DELETE:
                            next.length1 -= removedCharacters;
                            break;
                        case EQUAL:
                            next.length1 -= removedCharacters;
                            next.length2 -= removedCharacters;
                            break;
                        case INSERT:
                            next.length2 -= removedCharacters;
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * A shifted search works on a deep copy so the caller's patch keeps its original offsets for
     * later attempts. The pattern is the text the patch expects to find before it is applied,
     * searched near start2; a failing search yields a new empty MatchResult.
     */
    private MatchResult matchPatch(DiffMatchPatch patcher, Patch patch, Text text, int shift) {
        if (shift != 0) {
            // not efficient, but whatever
            patch = patcher.patch_deepCopy(new LinkedList<>(Collections.singletonList(patch))).get(0);
            patch.start1 += shift;
            patch.start2 += shift;
        }
        String pattern = patcher.diff_text1(patch.diffs);
        try {
            return patcher.match_main(text, pattern, patch.start2);
        } catch (Exception ex) {
            return new MatchResult();
        }
    }

    /**
     * Applies a single patch at the given location and commits the change,
     * through the editor when one is given.
     */
    private boolean applyPatchAt(DiffMatchPatch patcher, Patch patch, Text target, String uri,
            TextEditor editor,
            int start_loc,
            CompletableFuture<DoReplaceResult> appliedFuture) {
        // On success the change is committed through the editor's lookup entry when an editor is
        // given, otherwise directly on the target; on failure the target is reset.
        boolean success = patcher.patch_apply_at(patch, target, start_loc);
        if (success) {
            if (editor != null)
                ClEditorLookup.getOrCreate(uri, editor)
                    .applyChange(() -> target.finish(appliedFuture));
            else
                target.finish(appliedFuture);
        } else
            target.reset();
        return success;
    }

    /**
     * Applies all patches, optionally shifted, and commits the change,
     * through the editor when one is given.
     */
    private boolean applyPatches(DiffMatchPatch patcher, LinkedList<Patch> patches, Text target, String uri,
            TextEditor editor,
            int shift, CompletableFuture<DoReplaceResult> appliedFuture) {
        // Shifting works on a deep copy, which keeps the caller's list unshifted for the fallback
        // attempt that reuses it.
        if (shift != 0) {
            patches = patcher.patch_deepCopy(patches);
            for (Patch next : patches) {
                next.start1 += shift;
                next.start2 += shift;
            }
        }
        boolean success = true;
        try {
            // Success requires every entry of the applied mask to be true; an exception is logged
            // and counts as failure, while an empty patch list counts as success.
            boolean[] appliedMask = patcher.patch_apply(patches, target);
            for (boolean next : appliedMask)
                if (!next) {
                    success = false;
                    break;
                }
        } catch (Exception e) {
            CodeTogetherCore.log(e);
            success = false;
        }
        if (success) {
            if (editor != null)
                ClEditorLookup.getOrCreate(uri, editor)
                    .applyChange(() -> target.finish(appliedFuture));
            else
                target.finish(appliedFuture);
        } else
            target.reset();
        return success;
    }

    /**
     * Decides whether a local change should be sent out: without write permission it is never
     * relayed, and it is also not relayed while a remote event is being applied to a tracked
     * editor. An unknown URI returns false, while a known file with no editor returns true.
     */
    public boolean allowRelayingOfChange(String uri) {
        if (!connection.getPermissions().canWrite())
            return false; // we don't care

        boolean relay = true;

        // Held in a one-element array so the UI-thread lambda can store a handle that the rest of
        // the method reads.
        EditorHandle[] candidate = new EditorHandle[] { uriToEditor.get(uri) };
        if (candidate[0] == null) {
            VirtualFile file = session.toFile(uri);
            if (file == null)
                return false;
            // Blocks until the UI thread has looked for the file's primary editor and cached a
            // handle for it when one exists.
            UIUtils.runInUISync(() -> {
                EditorUtils.getPrimaryEditorFor(file, session.project).ifPresent(editor -> {
                    candidate[0] = new EditorHandle();
                    candidate[0].editor = editor;
                    uriToEditor.put(uri, candidate[0]);
                });
            });
        }
        EditorHandle handle = candidate[0];
        if (handle != null)
            relay = !handlingEvent;
        return relay;
    }

    /**
     * Has an effect only for URIs already tracked; others are ignored.
     */
    public void setCloseWhenDeactivated(String uri, boolean enabled) {
        EditorHandle handle = uriToEditor.get(uri);
        if (handle != null) {
            synchronized (handle) {
                handle.closeWhenDeactivated = enabled;
            }
        }
    }

    /**
     * populates position context
     */
    @Override
    public void injectPositionContext(String uri, TextDocumentPositionParams params) {
        Position position = params.getPosition();
        if (position == null)
            return;
        uri = "file:///" + uri.substring(8);

        EditorHandle handle = uriToEditor.get(uri);
        if (handle != null) {
            try {
                Document doc = handle.editor.getEditor().getDocument();
                ReadAction.run(() -> LSPContextUtils.injectPositionContext(params, doc));
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    @Override
    public void injectRangeContext(String uri, CallHierarchyItem item) {
        // Uses the same URI rewrite and lookup as injectPositionContext, and fills the call
        // hierarchy item's range context from the tracked document.
        uri = "file:///" + uri.substring(8);

        EditorHandle handle = uriToEditor.get(uri);
        if (handle != null) {
            try {
                Document doc = handle.editor.getEditor().getDocument();
                ReadAction.run(() -> LSPContextUtils.injectRangeContext(item, doc));
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    @Override
    public int resolvePositionContext(String uri, int line, PositionContext context) {
        EditorHandle handle = uriToEditor.get(uri);
        if (handle != null && handle.editor != null) {
            try {
                Document doc = handle.editor.getEditor().getDocument();
                LineSeparator separator = LineSeparator.LF;
                VirtualFile file = handle.editor.getFile();
                if (file instanceof SessionVirtualFile && ((SessionVirtualFile) file).isContainsCRLF())
                    separator = LineSeparator.CRLF;
                if (separator == LineSeparator.CRLF) {
                    // fix context position
                    context.setLength(context.getUnixLength());
                    context.setOffset(context.getOffset() - line);
                    if (context.getBefore() != null)
                        context.setBefore(DocumentUtils.windowsToUnix(context.getBefore()));
                    if (context.getAfter() != null)
                        context.setAfter(DocumentUtils.windowsToUnix(context.getAfter()));
                }
                AtomicInteger result = new AtomicInteger();
                // The lookup runs inside a read action, and the AtomicInteger carries the result
                // out of the lambda.
                ReadAction.run(() -> result.set(resolvePositionContextSynchronized(context, doc)));
                return result.get();
            } catch (Exception ex) {
                return -1;
            }
        }
        return -1;

    }

    /**
     * Searches for the before and after text joined together, starting where the before text would
     * begin, with match distance 20. When lengths differ by more than 10 it also searches at the
     * shifted base and keeps the lower score, with ties going to the unshifted match. For example,
     * offset 100 with before "foo(" searches from 96, and a match at 98 returns 102.
     */
    private int resolvePositionContextSynchronized(PositionContext context, Document doc) {
        DocumentTextWrapper wrapper = new DocumentTextWrapper(doc, session.project);
        DiffMatchPatch matcher = new DiffMatchPatch();
        matcher.Match_Distance = 20;
        StringBuffer pattern = new StringBuffer();
        if (context.getBefore() != null)
            pattern.append(context.getBefore());
        if (context.getAfter() != null)
            pattern.append(context.getAfter());

        int docLengthShift = doc.getTextLength() - context.getLength();

        int searchBase = context.getOffset();
        if (context.getBefore() != null)
            searchBase -= context.getBefore().length();
        MatchResult match = matcher.match_main((Text) wrapper, pattern.toString(), searchBase);

        MatchResult shiftedMatch = (Math.abs(docLengthShift) > 10)
                ? matcher.match_main(wrapper, pattern.toString(), searchBase + docLengthShift)
                : new MatchResult();

        int loc = (match.score <= shiftedMatch.score ? match.loc : shiftedMatch.loc);
        // Adding the before length turns the start of the matched pattern back into the position
        // between the before and after texts.
        if (loc >= 0 && context.getBefore() != null)
            loc += context.getBefore().length();
        return loc;
    }

    /**
     * Shortcut that is not an applying edit and has no fallback when no editor exists.
     */
    @Override
    public void runInEditor(String uri, boolean createIfNeeded, boolean activate, RunOnEditor run) {
        runInEditor(uri, createIfNeeded, activate, false, run);
    }

    @Override
    public final void runInEditor(String uri, boolean createIfNeeded, boolean activate, boolean applyingEdit,
            RunOnEditor run) {
        runInEditor(uri, createIfNeeded, activate, applyingEdit, run, null);
    }

    /**
     * Runs in two phases. On the caller's thread the callback is queued on an existing handle, and
     * a busy handle stops there. On the UI thread the handle is validated or replaced, an editor
     * is found or opened when allowed, optionally activated, and all pending callbacks run in
     * order; when no editor results, runIfNoEditor runs instead and the callback is not called.
     */
    public final void runInEditor(String uri, boolean createIfNeeded, boolean activate, boolean applyingEdit,
            RunOnEditor run,
            Runnable runIfNoEditor) {
        EditorHandle handleLocal = uriToEditor.get(uri);
        if (handleLocal != null) {
            // within monitor, send commands to synchronize documents
            synchronized (handleLocal) {
                if (run != null)
                    handleLocal.pendingRun.add(run);
                // between monitor and applying, we cannot properly assert, require throttling to smooth things out
                if (handleLocal.processingEdit)
                    return;
                if (applyingEdit)
                    handleLocal.processingEdit = true;
            }
        }
        UIUtils.runInUIAsync(() -> {
            // Everything done in this pass, including callbacks, sees handlingEvent as true, so
            // their edits are not emitted or relayed.
            handlingEvent = true;
            VirtualFile file = session.toFileCached(uri);
            if (file == null) {
                handlingEvent = false;
                return;
            }

            try {
                EditorHandle handle = uriToEditor.get(uri);
                // The callback still needs queuing when it was not queued in the first phase, or
                // when the earlier handle is dropped below together with its list.
                boolean addToPendingRun = handleLocal == null;
                if (handle != null) {
                    TextEditor editor = handle.editor;
                    // ensure handle is still valid (might have lost file)
                    if (editor == null || editor.getEditor() == null || editor.getEditor().isDisposed()
                            || editor.getFile() == null
                            || !file.getPath().equals(editor.getFile().getPath())) {
                        handle = null;
                        addToPendingRun = true;
                    }
                }
                if (handle == null) {
                    Optional<TextEditor> editor = EditorUtils.getPrimaryEditorFor(file, session.project);
                    // A new editor is opened only when none exists and the caller allowed
                    // creation.
                    if (!editor.isPresent() && createIfNeeded) {

                        // Before opening with activation, the active editor is closed if its
                        // handle is marked closeWhenDeactivated; the loop stops after the first
                        // handle that matches the active editor and carries the flag.
                        if (activate) {
                            EditorUtils.getActiveEditor(session.project).ifPresent(activeEditor -> {
                                for (EditorHandle previousHandle : uriToEditor.values()) {
                                    synchronized (previousHandle) {
                                        if (!previousHandle.editor.equals(activeEditor))
                                            continue;
                                        if (!previousHandle.closeWhenDeactivated)
                                            continue;
                                        EditorUtils.close(activeEditor, session.project,
                                            virtualFileMonitor);
                                    }
                                    break;
                                }
                            });
                        }
                        // Opening an editor moves the view, so the reveal window is extended by
                        // 1500 ms to keep triggerBackoff from reacting to non-driver requests in
                        // that time.
                        lastRemoteRevealExpiresAt = Math.max(lastRemoteRevealExpiresAt,
                            System.currentTimeMillis() + 1500L);

                        Optional<TextEditor> newEditor = EditorUtils.open(file,
                            session.project, activate,
                            virtualFileMonitor);
                        if (newEditor.isPresent()) {
                            Optional<TextEditor> targetEditor = EditorUtils.getTextEditor(newEditor.get());
                            if (targetEditor.isPresent()) {
                                handle = new EditorHandle();
                                handle.editor = targetEditor.get();
                                // Editors opened here are marked so a later activated open can
                                // close them again.
                                handle.closeWhenDeactivated = true;
                                uriToEditor.put(uri, handle);
                            }
                        }
                    } else if (editor.isPresent()) {
                        handle = new EditorHandle();
                        handle.editor = editor.get();
                        // TODO:schedule for dispose by servers? if not used in *some* time
                        handle.closeWhenDeactivated = true;
                        uriToEditor.put(uri, handle);
                    }
                    // only track once we have a handler
                    if (handle != null)
                        editorsMonitor.getURIFor(handle.editor);
                }
                if (handle != null && addToPendingRun && run != null)
                    handle.pendingRun.add(run);
                // Activation runs before draining so callbacks act on the visible editor.
                if (handle != null && activate) {
                    ensureEditorActive(handle);
                }
                // courtesy run for anyone waiting
                while (handle != null && !handle.pendingRun.isEmpty())
                    handle.pendingRun.remove(0).run(handle);
                if (handle == null && runIfNoEditor != null) {
                    runIfNoEditor.run();
                }

            }
            finally {
                // Reset even when a callback throws, so later local edits are emitted normally.
                handlingEvent = false;
            }
        });
    }

    /**
     * Activates the handle's editor only when it is not already selected and the activation
     * monitor permits activating the file with the limit of 1000.
     */
    private void ensureEditorActive(EditorHandle handle) {
        Editor currentSelected = FileEditorManager.getInstance(session.project).getSelectedTextEditor();
        if (currentSelected != handle.editor.getEditor()
            && virtualFileMonitor.allowActivatingFile(handle.editor.getFile(), 1000)) {
            EditorUtils.activate(handle.editor, session.project, virtualFileMonitor);
        }
    }

    /**
     * Emits without asking to take control.
     */
    final void emit(EmitRunnable run) {
        emit(run, false);
    }

    final void emit(EmitRunnable run, boolean takeControlIfNeeded) {
        // Events are dropped while a remote event is being applied, so its effects are not echoed,
        // and before the editing service has resolved.
        if (!handlingEvent && eventEmitter != null) {
            run.run(eventEmitter);
        }
    }

    /**
     * Sends through the editing service without checking handlingEvent or whether the service has
     * resolved.
     */
    final void emitForced(EmitRunnable run) {
        run.run(eventEmitter);
    }

    /**
     * Exposes the flag set during runInEditor's UI passes so callers can tell applied remote
     * changes from local ones.
     */
    public boolean isHandlingEvents() {
        return handlingEvent;
    }

    public IClFileEditService getEditService() {
        return editService;
    }

}
