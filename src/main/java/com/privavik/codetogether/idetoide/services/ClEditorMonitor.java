/*
 * Tracks the IDE editors that show session files and relays local activity to the shared session:
 * document edits become encrypted text patches sent through the events handler, while caret,
 * selection and scroll movement become room-location updates. getURIFor registers an editor: it
 * maps the file to a session URI, creates an EditorReference with its own StateController, and
 * attaches this object as document, selection, caret and visible-area listener. An edit is handled
 * in two steps: beforeDocumentChange builds a patch while the old text is still readable and parks
 * it in documentChanges under the event, then documentChanged takes it out and emits it with a
 * pair of revision ids. Each StateController holds back selection and scroll relays while its
 * editor is being typed in. disconnected detaches the listeners and clears the maps, and the
 * connected flag turns most handlers into no-ops from then on.
 */
package com.privavik.codetogether.idetoide.services;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.RevisionId;
import com.privavik.codetogether.apis.structs.Room;
import com.privavik.codetogether.apis.structs.TextDocumentContentChangeDelta;
import com.privavik.codetogether.apis.structs.TextDocumentContentChangeResult;
import com.privavik.codetogether.apis.structs.TextDocumentContentChecksum;
import com.privavik.codetogether.idetoide.apis.IClBackendConnection;
import com.privavik.codetogether.idetoide.apis.IClPresenceServiceClient;
import com.privavik.codetogether.idetoide.apis.IClRoomService;
import com.privavik.codetogether.idetoide.filesystem.SessionFileSystem;
import com.privavik.codetogether.idetoide.filesystem.SessionVirtualFile;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.util.ClEditorLookup;
import com.privavik.codetogether.idetoide.util.ClRevisionManager;
import com.privavik.codetogether.ui.editor.EmptyEditor;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.DiffMatchPatch;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.codetogether.util.NodeCRC32;
import com.privavik.codetogether.util.UIUtils;
import com.privavik.eclipse.lsp4j.Position;
import com.privavik.eclipse.lsp4j.Range;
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
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.editor.impl.TrailingSpacesStripper;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.util.LineSeparator;

import java.awt.Rectangle;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;
import org.wso2.lsp4intellij.utils.ApplicationUtils;

/**
 * Receives editor-manager, document, selection, caret, virtual-file and visible-area events;
 * setupEventHandling subscribes it to the session's message bus and the session file system, and
 * getURIFor adds it to each tracked document and editor.
 */
public class ClEditorMonitor implements FileEditorManagerListener, FileEditorManagerListener.Before,
        DocumentListener, SelectionListener, CaretListener, VirtualFileListener, VisibleAreaListener {

    /**
     * Per-URI record of a tracked editor; uri is rewritten by updateEditorReference on rename or
     * move, and selection is refreshed from the editor after each relayed edit.
     */
    private class EditorReference {
        TextEditor textEditor;
        String uri;
        Range selection;
        StateController stateController;
    }

    /**
     * Keyed by session URI; the synchronized wrapper guards single calls, and getURIFor also locks
     * it for its check-then-create step.
     */
    private final Map<String, EditorReference> editorToReference = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Maps each listened document to its URI; a key being present also means this object is
     * already a listener on that document, so getURIFor adds the listener once per document.
     */
    private final Map<Document, String> documentToURICache = new WeakHashMap<>();

    private final ClEditingEventsHandler eventsHandler;
    private final ClSession session;
    private final IClBackendConnection connection;
    /**
     * Set to false only by disconnected and never set back to true here, so a disconnected monitor
     * stays inert.
     */
    private boolean connected = true;
    /**
     * Null until connected() is called; every use below checks for null first.
     */
    private IClPresenceServiceClient presenceServiceClient;
    private final EditorUtils.ActivationMonitor virtualFileMonitor;
    /**
     * Shared revision counter; it is locked while the before and after revisions of one patch are
     * read.
     */
    private final ClRevisionManager revisionManager = ClRevisionManager.INSTANCE;
    private final IClRoomService roomService;

    /**
     * The connection is taken from the session's client service; the listeners are registered
     * later, on the UI thread, so they are not yet in place when the constructor returns.
     */
    public ClEditorMonitor(ClEditingEventsHandler eventsHandler, IClRoomService roomService, EditorUtils.ActivationMonitor virtualFileMonitor,
                           ClSession session) {
        this.eventsHandler = eventsHandler;
        this.virtualFileMonitor = virtualFileMonitor;
        this.session = session;
        this.connection = session.clientService.getConnection();
        this.roomService = roomService;

        // All Editor Utilities must have EDT
        // thread. Otherwise,  throws an error.
        // So to be sure all the utilities are running
        // in EDT thread we put every init stuff in a
        // invokeLater block.
        UIUtils.runInUIAsync(() -> {
            setupEventHandling();
        });
    }

    @Override
    public void fileClosed(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
        if (!connected) {
            return;
        }

        try {
            String uri = session.toURI(file);
            if (uri != null) {

                // Copies the keys first so entries can be removed inside the loop without
                // disturbing iteration over the map's own key set.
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
                    CodeTogetherCore.debug("editor closed: "+ref.uri);
                    editorToReference.remove(uri);
                    // Stops the pending StateController task so it cannot relay a selection for an
                    // editor that is gone.
                    ref.stateController.cancelTimer();

                    ClEditorLookup.dispose(uri);

                    eventsHandler.getAnnotationsHandler().disconnect(ref.uri);

                    // The activation monitor can mark a close as one that must not be reported to
                    // the session.
                    if (!virtualFileMonitor.shouldIgnoreClose(file)) {
                        eventsHandler.emit(emitter -> emitter.close(uri, session.participant.id), false);
                    }

                    // Only when no editor remains active is the location cleared: no URI, line -1,
                    // no range, not modified.
                    if(roomService != null && !EditorUtils.getActiveEditor(session.project).isPresent()) {
                        eventsHandler.triggerBackoff(true);
                        roomService.updateParticipantRoomLocation(null, -1, null, false);

                        EmptyEditor.showNoActiveFileEditor(this.session.project);
                    }
                }
            }
        } catch (Exception e) {
            CodeTogetherCore.log(e);
        }
    }

    /**
     * Nothing is done on open; an editor is registered lazily through getURIFor when it becomes
     * the selected one.
     */
    @Override
    public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {

    }
    @Override
    public void beforeFileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
        FileDocumentManager documentManager = FileDocumentManager.getInstance();
        Document cachedDoc = documentManager.getCachedDocument(file);
        if (cachedDoc != null) {
            file.refresh(false, false, null);
            documentManager.reloadFromDisk(cachedDoc);
        }
    }

    @Override
    public void selectionChanged(@NotNull FileEditorManagerEvent event) {
        if (!connected) {
            return;
        }

        if (eventsHandler.isHandlingEvents()) {
            return;
        }

        if (virtualFileMonitor.shouldIgnoreActivation(event.getNewFile())) return;

        if (event.getNewEditor() instanceof TextEditor) {
            TextEditor editor = (TextEditor) event.getNewEditor();
            String uri = getURIFor(editor);
            if (uri != null) {
                Range range = EditorUtils.getCurrentSelection(editor);
                // The modified flag goes with the location so others can see unsaved changes.
                boolean dirty = editor.isModified();

                VirtualFile oldFile = event.getOldFile();
                // Trailing-space stripping is switched off for the file being left and on for the
                // newly selected one.
                if (oldFile != null) TrailingSpacesStripper.setEnabled(oldFile, false);
                VirtualFile newFile = event.getNewFile();
                if (newFile != null) TrailingSpacesStripper.setEnabled(newFile, true);

                if (roomService != null) {
                    eventsHandler.triggerBackoff(true);
                    // Passes -1 as the line, as every caret-driven update here does; only
                    // queueScrollEvent passes a computed middle line.
                    roomService.updateParticipantRoomLocation(uri, -1, range, dirty);

                    // Counterpart of the showNoActiveFileEditor call in fileClosed.
                    EmptyEditor.ensureNoActiveFileEditorIsClosed(this.session.project);
                }
            }
        }
    }

    @Override
    public void visibleAreaChanged(@NotNull final VisibleAreaEvent e) {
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
     * Documents hold text with LF separators; this string is replaced by CRLF when the session
     * file contains CRLF.
     */
    private static final String UNIX_SEPARATOR = LineSeparator.LF.getSeparatorString();

    /**
     * Hand-off record from beforeDocumentChange to documentChanged: either patch holds a finished
     * "length|encrypted patch" string, or patchSrc holds the full text from before the change so
     * documentChanged can diff it. delta is read only by calculateChecksumForChange.
     */
    private static class DocumentChange {
        public TextDocumentContentChangeDelta delta;
        public String uri;
        public String patch;
        public String patchSrc;
        public String lineSeparator;
    }

    /**
     * Keyed by the event object itself, so the record built before a change is found again after
     * that same change; all access locks the map.
     */
    private final Map<DocumentEvent, DocumentChange> documentChanges = new WeakHashMap<>();

    @Override
    public void documentChanged(@NotNull DocumentEvent event) {
        DocumentChange change;
        synchronized (documentChanges) {
            change = documentChanges.remove(event);
        }

        if (change != null) {
            EditorReference ref = editorToReference.get(change.uri);
            // Keeps the editor in the editing state and re-schedules its idle task.
            if (ref != null) ref.stateController.relayDocumentChanged();

            if (change.patchSrc != null) {
                VirtualFile file = editorToReference.get(change.uri).textEditor.getFile();
                // Tracked files are SessionVirtualFile instances, whose CRLF flag decides the
                // separator form.
                boolean convertCRLF = ((SessionVirtualFile)file).isContainsCRLF();
                String after = event.getDocument().getText();
                if (convertCRLF) {
                    // Converts the new text to CRLF so both diff sides use the form patchSrc was
                    // stored in.
                    after = after.replace(UNIX_SEPARATOR, "\r\n");
                }
                DiffMatchPatch patcher = new DiffMatchPatch();
                LinkedList<DiffMatchPatch.Diff> diffs = patcher.diff_main(change.patchSrc, after);
                // Cleanup merges small neighbouring operations so the patch has fewer, larger
                // pieces.
                patcher.diff_cleanupEfficiency(diffs);
                LinkedList<DiffMatchPatch.Patch> patches = patcher.patch_make(diffs);
                // Same format as the hand-built patch: old length, a bar, then the encrypted patch
                // text; a 120-character old text gives "120|" followed by the ciphertext.
                change.patch = change.patchSrc.length() + "|" + connection.encrypt(patcher.patch_toText(patches), false);
            }

            eventsHandler.emit(emitter -> {
                eventsHandler.triggerBackoff(true);

                RevisionId before, after;
                // Both revisions are read under one lock so no other thread can bump the counter
                // between them, keeping before and after consecutive for this participant.
                synchronized (revisionManager) {
                    before = revisionManager.current(change.uri, session.participant.id);
                    after = revisionManager.increment(change.uri, session.participant.id);
                }
                emitter.patch(change.uri, before, after, change.patch, session.participant.id)
                        .thenAccept(result -> {
                            // Lock failures and unavailable files get an info dialog on the UI
                            // thread.
                            if (result.result == TextDocumentContentChangeResult.ChangeApplied.lockfailed) {
                                ApplicationUtils.invokeLater(() -> {
                                    String title = "Locking Resource Failed";
                                    String message = "The given file could not be locked at this time. Check with your session Host to confirm.";
                                    Messages.showInfoMessage(session.project, message, title);
                                });
                            } if (result.result == TextDocumentContentChangeResult.ChangeApplied.unavailable) {
                                ApplicationUtils.invokeLater(() -> {
                                    String title = "Resource Unavailable";
                                    String message = "The given file could not be written to at this time. Check with your session Host to confirm.";
                                    Messages.showInfoMessage(session.project, message, title);
                                });
                            }
                            // Any result other than appliedclean, including the two above, makes
                            // the handler resync the whole URI.
                            if (result.result != TextDocumentContentChangeResult.ChangeApplied.appliedclean) {
                                eventsHandler.sync(change.uri);
                            }
                        });

                if (ref != null) {
                    // Records where the selection ended up after the edit.
                    Range newSelection = EditorUtils.getCurrentSelection((ref.textEditor).getEditor());
                    if (ref.selection == null || !ref.selection.equals(newSelection)) {
                        ref.selection = newSelection;
                    }
                }

                if (presenceServiceClient != null) {
                    presenceServiceClient.trackEditingActivity(change.uri);
                }
            });
        }
    }

    @Override
    public void contentsChanged(@NotNull VirtualFileEvent event) {
        VirtualFile file = event.getFile();
        String uri = session.toURI(file);

        if (uri == null) return;

        Optional<TextEditor> editor = EditorUtils.getPrimaryEditorFor(file, session.project);
        if (editor.isPresent()) {
            if (event.isFromSave()) {
                //Check if this was the user saving, not something we caused
                StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                for (StackTraceElement next : stack) {
                    if (next.getMethodName().contains("performUserActivity") //$NON-NLS-1$
                            || next.getClassName().endsWith("SaveAllAction")) { //$NON-NLS-1$
                        CodeTogetherCore.debug("editor saved by user: "+uri);
                        eventsHandler.emit(emitter -> emitter.save(uri));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void fileMoved(@NotNull VirtualFileMoveEvent event) {
        // We need to update the editor references with the new name of the file
        updateEditorReference(event.getFile());
    }

    @Override
    public void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
        // We need to update the editor references with the new name of the file
        if (VirtualFile.PROP_NAME.equals(event.getPropertyName())) updateEditorReference(event.getFile());
    }

    @Override
    public void beforeDocumentChange(@NotNull DocumentEvent event) {
        if (!connected) {
            return;
        }

        // Store document changeset delta in cache
        final Document document = event.getDocument();
        Range documentRange = toRange(document, event.getOffset(), event.getOldLength());

        String uri = documentToURICache.get(document);

        // The events handler decides per URI whether local changes may be relayed at all.
        if (uri != null && eventsHandler.allowRelayingOfChange(uri)) {
            EditorReference ref = editorToReference.get(uri);
            // The first edit after browsing or idling switches to editing and pushes the current
            // selection before the edit goes out.
            if (ref != null) ref.stateController.relayDocumentAboutToBeChanged();

            // Runs under a read lock so all document reads below see one consistent state.
            ReadAction.run(() -> {
                DocumentChange change = new DocumentChange();
                change.uri = uri;

                VirtualFile file = editorToReference.get(uri).textEditor.getFile();
                assert(file != null);
                boolean convertCRLF = ((SessionVirtualFile)file).isContainsCRLF();
                change.lineSeparator = convertCRLF ? "\r\n" : "\n";

                // Only edits whose old and new text are both shorter than 24 characters get the
                // hand-built patch.
                if (event.getOldLength() < 24 && event.getNewLength() < 24) {
                    //convert the fragments to the file's line separators
                    CharSequence realNewFragment = event.getNewLength() > 0 ? event.getNewFragment() : "";
                    if (convertCRLF) {
                        realNewFragment = StringUtil.convertLineSeparators(realNewFragment, "\r\n");
                    }
                    int realNewLength = realNewFragment.length();
                    CharSequence realOldFragment = event.getOldLength() > 0 ? event.getOldFragment() : "";
                    if (convertCRLF) {
                        realOldFragment = StringUtil.convertLineSeparators(realOldFragment, "\r\n");
                    }
                    int realOldLength = realOldFragment.length();

                    int totalDocumentCRLFDiff = convertCRLF ? document.getLineCount() : 0;
                    int realDocumentLength = document.getTextLength() + totalDocumentCRLFDiff;

                    try {
                        // Splits a context budget of 32 characters around the removed text: a pure
                        // insert gets 16 on each side, removing 10 gives 11 and 11, removing 23
                        // gives 5 and 4.
                        int prePaddingMax = 16;
                        int postPaddingMax = 16;

                        if (event.getOldLength() > 0) {
                            prePaddingMax -= event.getOldLength() / 2;
                            postPaddingMax = 32 - event.getOldLength() - prePaddingMax;
                        }

                        // add enough padding to total 8
                        prePaddingMax = Math.max(4, prePaddingMax);
                        postPaddingMax = Math.max(4, postPaddingMax);

                        // create the pre-text, truncate to start of document
                        int beforeStartInclusive = Math.max(0, event.getOffset() - prePaddingMax);
                        int beforePreLength = event.getOffset() - beforeStartInclusive;

                        // make sure we don't lose any padding if we truncated, adjust for real delete size
                        postPaddingMax += prePaddingMax - beforePreLength;

                        // create the post-text, truncate to end of document
                        int beforeEndExclusive = Math.min(document.getTextLength(), event.getOffset() + event.getOldLength() + postPaddingMax);
                        int beforePostLength = beforeEndExclusive - event.getOffset() - event.getOldLength();

                        String realBeforePreText = null;
                        if (beforePreLength > 0) {
                            // get range for pre-text
                            realBeforePreText = document.getText(new TextRange(beforeStartInclusive, beforeStartInclusive + beforePreLength));
                            if (convertCRLF) {
                                realBeforePreText = StringUtil.convertLineSeparators(realBeforePreText, "\r\n");
                                // since we converted outside the range, adjust some as necessary
                                while (realBeforePreText.length() > beforePreLength) {
                                    char c = realBeforePreText.charAt(0);
                                    if (c == '\r') {
                                        realBeforePreText = realBeforePreText.substring(2);
                                        beforeStartInclusive += 1;
                                    } else {
                                        realBeforePreText = realBeforePreText.substring(1);
                                        beforeStartInclusive += 1;
                                    }
                                }
                            }
                        }

                        String realBeforePostText = null;
                        if (beforePostLength > 0) {
                            int postOffset = event.getOffset() + event.getOldLength();
                            // get range of post-text
                            realBeforePostText = document.getText(new TextRange(postOffset, postOffset + beforePostLength));
                            if (convertCRLF) {
                                realBeforePostText = StringUtil.convertLineSeparators(realBeforePostText, "\r\n");
                                // since we converted outside the range, adjust some as necessary
                                while (realBeforePostText.length() > beforePostLength) {
                                    char c = realBeforePostText.charAt(realBeforePostText.length() - 1);
                                    if (c == '\n') {
                                        realBeforePostText = realBeforePostText.substring(0, realBeforePostText.length() - 2);
                                    } else {
                                        realBeforePostText = realBeforePostText.substring(0, realBeforePostText.length() - 1);
                                    }
                                }
                            }
                        }

                        int lineSeparatorOffset = convertCRLF ? document.getLineNumber(beforeStartInclusive) : 0;
                        int realBeforeStartInclusive = beforeStartInclusive + lineSeparatorOffset;

                        // The patch starts where the context starts, which is the same position in
                        // old and new text; the Unix offsets are set only without conversion,
                        // where they equal the document offsets.
                        DiffMatchPatch.Patch patch = new DiffMatchPatch.Patch();
                        patch.start1 = realBeforeStartInclusive;
                        if (!convertCRLF) patch.start1Unix = realBeforeStartInclusive;
                        patch.length1 = realOldLength;
                        patch.start2 = realBeforeStartInclusive;
                        if (!convertCRLF) patch.start2Unix = realBeforeStartInclusive;
                        patch.length2 = realNewLength;

                        // Both lengths include the context: context "abc" and "def", removed "x"
                        // and inserted "yz" give length1 7 and length2 8.
                        if (realBeforePreText != null) {
                            patch.length1 += realBeforePreText.length();
                            patch.length2 += realBeforePreText.length();
                        }
                        if (realBeforePostText != null) {
                            patch.length1 += realBeforePostText.length();
                            patch.length2 += realBeforePostText.length();
                        }

                        // Diffs are ordered as kept text, removal, insertion, kept text, matching
                        // the lengths above.
                        if (realBeforePreText != null) {
                            patch.diffs.add(new DiffMatchPatch.Diff(DiffMatchPatch.Operation.EQUAL, realBeforePreText));
                        }
                        if (event.getOldLength() > 0) {
                            patch.diffs.add(new DiffMatchPatch.Diff(DiffMatchPatch.Operation.DELETE, String.valueOf(realOldFragment)));
                        }
                        if (event.getNewLength() > 0) {
                            patch.diffs.add(new DiffMatchPatch.Diff(DiffMatchPatch.Operation.INSERT, String.valueOf(realNewFragment)));
                        }
                        if (realBeforePostText != null) {
                            patch.diffs.add(new DiffMatchPatch.Diff(DiffMatchPatch.Operation.EQUAL, realBeforePostText));
                        }

                        // Prefixed with the document's length before the change, as the document
                        // counts it, then encrypted.
                        change.patch = document.getTextLength()+"|"+connection.encrypt(patch.toString(), false);
                    } catch (Exception e) {
                        CodeTogetherCore.log("Unable to calculate optimized Patch for application", e);
                    }
                }
                // Reached for large edits and when building the small patch threw; documentChanged
                // then diffs this text against the result.
                if (change.patch == null) {
                    // if anything went wrong, send the document full-text
                    change.patchSrc = document.getText();
                    if (convertCRLF) {
                        change.patchSrc = change.patchSrc.replace(UNIX_SEPARATOR, "\r\n");
                    }
                }

                synchronized (documentChanges) {
                    documentChanges.put(event, change);
                }
            });
        }
    }

    /**
     * Once set, edits and selection moves are also reported to the presence client.
     */
    public void connected(IClPresenceServiceClient presenceServiceClient) {
        try {
            this.presenceServiceClient = presenceServiceClient;
        } catch (Exception e) {
            CodeTogetherCore.log(e);
        }
    }

    /**
     * Per-editor state machine built on DeferredTask with its own Timer: IDLE, ACTIVE_BROWSING or
     * ACTIVE_EDITING. Each state change schedules run, which returns to IDLE and, after editing,
     * relays the final selection once.
     */
    private final class StateController extends DeferredTask {

        private static final int IDLE = 0;
        private static final int ACTIVE_BROWSING = 1;
        private static final int ACTIVE_EDITING = 2;

        private final Editor editor;
        private final boolean legacyHost;

        private int state;
        private boolean ignoreState = false;

        public StateController(Editor editor) {
            this.editor = editor;
            // A host with no known version, or one older than 5.1, counts as legacy and keeps
            // receiving selections during editing.
            this.legacyHost = session.hostVersion == null || session.hostVersion.lessThan(Integer.valueOf(5), Integer.valueOf(1));
            this.state = IDLE;
            overrideTimer(new Timer());
        }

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
         * Decides whether a selection may be sent. A forced relay always passes; during editing
         * only legacy hosts get it; otherwise the state becomes browsing and it passes, and from
         * IDLE the selection is first pushed through a nested forced relay.
         */
        public boolean relaySelectionEvent() {
            if (ignoreState) {
                return true;
            } else {
                if (getCurrentState() == ACTIVE_EDITING) {
                    if (legacyHost) {
                        return true; // send it anyway for hosts older than 5.1
                    } else {
                        return false;
                    }
                } else {
                    if (getCurrentState() == IDLE) {
                        ensureSelectionRelayed();
                    }
                    setActiveState(ACTIVE_BROWSING);
                    return true;
                }
            }
        }

        /**
         * No scroll locations while editing; otherwise the state becomes browsing and the scroll
         * is sent only if this participant drives its own room.
         */
        public boolean relayScrollEvent() {
            if (getCurrentState() == ACTIVE_EDITING) {
                return false;
            } else {
                setActiveState(ACTIVE_BROWSING);

                Room myRoom = roomService.getMyRoom();
                return (myRoom != null && session.participant.id.equals(myRoom.driver()));
            }
        }

        /**
         * ignoreState is held true around the nested queueSelectionEvent call so
         * relaySelectionEvent lets it pass whatever the current state.
         */
        private void ensureSelectionRelayed() {
            if (editor != null) {
                ignoreState = true;
                queueSelectionEvent(editor);
                ignoreState = false;
            }
        }

        /**
         * Every state change, repeated or not, schedules run with a delay of 200.
         */
        void setActiveState(int state) {
            this.state = state;
            schedule(200L);
        }

        int getCurrentState() {
            return state;
        }

        @Override
        protected void run() {
            // After editing stops, the final caret position is sent on the UI thread; the state is
            // set to IDLE before that asynchronous relay runs.
            if (state == ACTIVE_EDITING) {
                UIUtils.runInUIAsync(() -> {
                    ensureSelectionRelayed();
                });
            }
            state = IDLE;
        }

    }

    /**
     * Detaches every listener added by getURIFor and setupEventHandling, cancels all timers and
     * drops pending changes; the flag is cleared first so handlers arriving meanwhile do nothing.
     */
    public void disconnected() {
        connected = false;

        editorToReference.values().forEach(editorReference -> {
            Editor editor = editorReference.textEditor.getEditor();
            editor.getSelectionModel().removeSelectionListener(this);
            editor.getCaretModel().removeCaretListener(this);
            editor.getScrollingModel().removeVisibleAreaListener(this);
            editorReference.stateController.cancelTimer();

            // Enable the trailing space stripper again.
            VirtualFile file = editorReference.textEditor.getFile();
            // Re-enables the trailing-space stripping that selectionChanged may have turned off.
            if (file != null) TrailingSpacesStripper.setEnabled(file, true);
        });
        editorToReference.clear();

        documentToURICache.keySet().forEach(doc -> {
            doc.removeDocumentListener(this);
        });
        documentToURICache.clear();

        documentChanges.clear();

        SessionFileSystem.getInstance().removeVirtualFileListener(this);
    }

    /**
     * Resolves the editor's file, falling back to the editor at its current location, and maps it
     * to a session URI, returning null when either is missing. On the first call for a URI it
     * creates the reference, timer and lookup entry and attaches listeners and annotations; a
     * registered reference with a URI returns at once.
     */
    public String getURIFor(@NotNull TextEditor editor) {
        TextEditor textEditor = editor;
        VirtualFile file = editor.getFile();
        if (file == null) {
            FileEditorLocation location = editor.getCurrentLocation();
            if (location != null) {
                FileEditor fileEditor = location.getEditor();
                if (fileEditor instanceof TextEditor) textEditor = (TextEditor) fileEditor;
                file = textEditor.getFile();
            }
        }
        if (file == null) {
            CodeTogetherCore.log("Could not find file for the editor");
            return null;
        }
        String uri = session.toURI(file);
        if (uri != null) {
            EditorReference ref;
            // Locks the synchronized map itself so the lookup and creation happen as one step
            // against other map calls.
            synchronized (editorToReference) {
                ref = editorToReference.get(uri);
                if (ref != null && ref.uri != null)
                    return ref.uri;

                if(ref == null) {
                    ref = new EditorReference();
                    ref.textEditor = textEditor;
                    ref.uri = uri;
                    ref.stateController = new StateController(textEditor.getEditor());

                    ClEditorLookup.create(uri, textEditor);
                    editorToReference.put(uri, ref);
                }
            }
            final EditorReference finalReference = ref;

            Optional<Document> maybeDoc = EditorUtils.getDocument(file, session.project);
            if (maybeDoc.isPresent()) {
                Document document = maybeDoc.get();
                // The document listener is added once per document, guarded by the cache.
                if (!documentToURICache.containsKey(document)) {
                    documentToURICache.put(document, ref.uri);
                    document.addDocumentListener(this);
                }

                textEditor.getEditor().getSelectionModel().addSelectionListener(this);
                textEditor.getEditor().getCaretModel().addCaretListener(this);
                textEditor.getEditor().getScrollingModel().addVisibleAreaListener(this);

                // Annotations are connected only when the document was found, together with the
                // editor listeners.
                eventsHandler.getAnnotationsHandler().connect(ref.uri, textEditor.getEditor());
            }

            return finalReference.uri;
        }

        return null;
    }

    public TextDocumentContentChecksum calculateChecksumForChange(DocumentChange change, Document doc) {
        TextDocumentContentChecksum checksum = new TextDocumentContentChecksum();
        checksum.firstLine = Math.max(1, change.delta.range.getStart().getLine() - 1);
        checksum.lastLine = Math.min(doc.getLineCount() - 1, change.delta.range.getEnd().getLine() + 1);

        NodeCRC32 crc32 = new NodeCRC32();
        int crc = 0;
        for (int i = checksum.firstLine; i <= checksum.lastLine; i++) {
            TextRange range = new TextRange(doc.getLineStartOffset(i), doc.getLineEndOffset(i));
            byte[] line = doc.getText(range).replaceAll("[\\n\\r]", "").getBytes(StandardCharsets.UTF_8); //$NON-NLS-1$ //$NON-NLS-2$
            crc = crc32.crc32l(line, crc);
        }

        checksum.checksum = crc;
        return checksum;
    }

    /**
     * Runs on the UI thread from the constructor; the active editor is registered at once so it is
     * tracked without waiting for a tab switch.
     */
    private void setupEventHandling() {
        session.busConnection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, this);
        session.busConnection.subscribe(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER, this);

        //get notified when an opened file is saved or renamed
        SessionFileSystem.getInstance().addVirtualFileListener(this);

        EditorUtils.getActiveEditor(session.project).ifPresent(editor -> {
            getURIFor(editor);
        });
    }

    /**
     * Queue a selection event when the caret position changes.
     *
     * @param editor The currently active editor.
     *
     */
    private void queueSelectionEvent(Editor editor) {
        if (!connected) {
            return;
        }

        if (eventsHandler.isHandlingEvents()) {
            return;
        }
        
        // Only documents registered through getURIFor have a URI; others are ignored.
        String uri = documentToURICache.get(editor.getDocument());
        if (uri != null) {
            EditorReference ref = editorToReference.get(uri);
            if (ref != null) {
                // The editor's StateController can hold the selection back, mainly while typing.
                if (!ref.stateController.relaySelectionEvent()) {
                    return;
                }
                
                Range range = EditorUtils.getCurrentSelection(editor);

                if (presenceServiceClient != null) {
                    presenceServiceClient.trackEditingLocation(uri, range);
                }

                if(roomService != null) {
                    eventsHandler.triggerBackoff(true);
                    roomService.updateParticipantRoomLocation(uri, -1, range, ref.textEditor.isModified());
                }
            }
        }
    }

    /**
     * Sends a scroll location only when the selection start line is outside the visible lines;
     * while it stays visible, scrolling sends nothing.
     */
    private void queueScrollEvent(Editor editor) {

        if (!connected) {
            return;
        }

        if (eventsHandler.isHandlingEvents()) {
            return;
        }

        String uri = documentToURICache.get(editor.getDocument());
        if (uri != null) {
            EditorReference ref = editorToReference.get(uri);
            if (ref != null) {

                if (eventsHandler.getVirtualFileMonitor().shouldIgnoreScroll(ref.textEditor.getFile())) return;

                Range range = EditorUtils.getCurrentSelection(editor);

                if(roomService != null) {
                	if(!isSelectionInViewport(range, editor)) {
                        //for visible area, elect the middle of the same
                        eventsHandler.triggerBackoff(false);
                        if (ref.stateController.relayScrollEvent()) {
                            roomService.updateParticipantRoomLocation(uri, getMiddleLine(editor), range, ref.textEditor.isModified());
                        }
                    }
                }

            }
        }
    }
    
    private int getMiddleLine(Editor editor) {
		Rectangle visibleArea = editor.getScrollingModel().getVisibleArea();
		int editorTopIndex = EditorUtil.yPositionToLogicalLine(editor, visibleArea.y);
		int editorBottomIndex = EditorUtil.yPositionToLogicalLine(editor, visibleArea.y + visibleArea.height);
		
		return Math.round((editorTopIndex+editorBottomIndex)/2);
	}
    
    private boolean isSelectionInViewport(Range selectionRange, Editor editor) {
        int selectionLine = selectionRange.getStart().getLine();

        Rectangle visibleArea = editor.getScrollingModel().getVisibleArea();
        int editorTopIndex = EditorUtil.yPositionToLogicalLine(editor, visibleArea.y);
        int editorBottomIndex = EditorUtil.yPositionToLogicalLine(editor, visibleArea.y + visibleArea.height);

        if (selectionLine >= editorTopIndex && selectionLine <= editorBottomIndex) {
            return true;
        } else {
            return false;
        }
    }

    // This method is needed for updating the editor references in case of
    // renaming or moving files.
    private void updateEditorReference(VirtualFile newFile) {
        for (Map.Entry<String, EditorReference> entry : editorToReference.entrySet()) {
            EditorReference ref = entry.getValue();
            if (Objects.equals(ref.textEditor.getFile(), newFile)) {
                String newUri = session.toURI(newFile);
                String oldUri = entry.getKey();

                // Update our editorToReference and documentToURICache maps accordingly
                ref.uri = newUri;
                editorToReference.remove(oldUri);
                editorToReference.put(newUri, ref);
                documentToURICache.put(ref.textEditor.getEditor().getDocument(), newUri);
                break;
            }
        }
    }

    static Range toRange(Document doc, int offset, int length) {
        if (offset == -1 || length == -1) {
            return new Range(new Position(), new Position());
        }
        try {
            Range range = new Range();
            int line = doc.getLineNumber(offset);
            range.setStart(new Position(line, offset - doc.getLineStartOffset(line)));
            line = doc.getLineNumber(offset + length);
            range.setEnd(new Position(line, offset + length - doc.getLineStartOffset(line)));
            return range;
        } catch (Exception e) {
            CodeTogetherCore.log(e);
            return null;
        }
    }

}
