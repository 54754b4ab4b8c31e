/*
 * Collects IDE problem highlights for project files and pushes them to the session backend as
 * marker lists. Problem-listener and file-system callbacks go through sendIfConnected, which
 * queues files while disconnected and otherwise hands them to the deferred MarkerSender, whose run
 * drains the batch and calls sendDiagnostics for each file. Diagnostics come from the document's
 * markup model when there is one, and otherwise from a code-smell scan. They are then filtered,
 * serialized to JSON, encrypted when required, and passed to the emitter. connected must run
 * before anything is sent, since it supplies the session, emitter and detector that every later
 * step reads.
 */
package com.privavik.codetogether.services;

import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.IFileSystem;
import com.privavik.codetogether.apis.IMarkerEvents;
import com.privavik.codetogether.apis.IPresenceService;
import com.privavik.codetogether.apis.structs.Diagnostic;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.DiagnosticUtils;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.codetogether.util.FileProblemDetector;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.codeInsight.CodeSmellInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.ex.MarkupModelEx;
import com.intellij.openapi.editor.ex.RangeHighlighterEx;
import com.intellij.openapi.editor.impl.DocumentMarkupModel;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.problems.ProblemListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public class MarkerMonitor implements ProblemListener, FileSystem.FileSystemListener {

    /**
     * Sending is on unless the codetogether.markers system property holds something other than
     * "true". When it is off, files are still queued and batched, but sendDiagnostics drops each
     * one.
     */
    public static final boolean SEND_MARKERS = "true".equals(System.getProperty("codetogether.markers", "true"));

    /**
     * Batches files whose markers need resending; the set holds each file once until run drains
     * it.
     */
    private class MarkerSender extends DeferredTask {

        public static final int DEFAULT_DELAY = 1000;

        private final Set<VirtualFile> toSend = new HashSet<>();

        public void schedule(final VirtualFile toAdd, final int delay) {
            synchronized (toSend) {
                toSend.add(toAdd);
            }
            overrideTimer(markersDeferredTimer);
            schedule(delay);
        }

        @Override
        protected void run() {
            // While disconnected the pending set is left as it is, so those files go out on a
            // later run.
            if (!connected) {
                return;
            }
            final List<VirtualFile> arr;
            // Copying and clearing happen under the same lock that schedule uses, so files added
            // while the sends below are running land in the next batch rather than being lost or
            // sent twice.
            synchronized (toSend) {
                arr = new ArrayList<>(toSend);
                toSend.clear();
            }
            arr.forEach(vfile -> {
                sendDiagnostics(vfile);
            });
        }
    }

    private final MarkerSender sender = new MarkerSender();

    private final IBackendConnection connection;
    private final IPresenceService presenceService;

    private IMarkerEvents emitter;
    private boolean connected;
    private Session session;
    private IFileSystem fileSystem;

    private FileProblemDetector problemDetector;
    private Timer markersDeferredTimer = new Timer();

    private final Set<VirtualFile> toSendAfterConnected = new HashSet<>();
    private final Set<VirtualFile> openedFiles = Collections.synchronizedSet(new HashSet<>());

    public MarkerMonitor(final IBackendConnection connection, final IPresenceService presenceService) {
        this.connection = connection;
        this.presenceService = presenceService;
    }

    /**
     * Fields are assigned and connected is set true before queued files are replayed. Otherwise
     * sendIfConnected would queue them again, and sendDiagnostics would find no session or
     * emitter.
     */
    public void connected(final IMarkerEvents _emitter, final IFileSystem _fileSystem, final Session _session) {

        this.session = _session;
        this.fileSystem = _fileSystem;

        this.connected = true;
        this.emitter = _emitter;
        this.problemDetector = new FileProblemDetector(_session.project);

        session.subscribe(ProblemListener.TOPIC, this, ProblemListener.TOPIC.getListenerClass());

        // The queue is snapshotted before clearing so the loop still has the files. The replay
        // passes skipOpened false, so files open in an editor are sent too.
        VirtualFile[] arr = toSendAfterConnected.toArray(new VirtualFile[0]);

        toSendAfterConnected.clear();

        for (VirtualFile fl : arr) {
            sendIfConnected(fl, false);
        }

        this.fileSystem.addFileSystemListener(this);
    }

    /**
     * Both queues are cleared, so files that change while disconnected are queued afresh by later
     * events rather than carried over.
     */
    public void disconnected() {
        this.connected = false;
        this.openedFiles.clear();
        this.toSendAfterConnected.clear();
        this.fileSystem.removeFileSystemListener(this);
    }

    @Override
    public void scheduleValidation(@NotNull VirtualFile file) {
        sendIfConnected(file, false);
    }

    @Override
    public void problemsAppeared(@NotNull VirtualFile file) {
        sendIfConnected(file, true);
    }

    @Override
    public void problemsChanged(@NotNull VirtualFile file) {
        sendIfConnected(file, true);
    }

    @Override
    public void problemsDisappeared(@NotNull VirtualFile file) {
        sendIfConnected(file, true);
    }

    public void fileOpened(VirtualFile file) {
        openedFiles.add(file);
    }

    public void fileClosed(VirtualFile file) {
        openedFiles.remove(file);
    }

    @Override
    public void contentResolved(VirtualFile file, boolean isOpen) {
        // The isOpen flag is ignored; whether the file is skipped depends only on openedFiles.
        sendIfConnected(file, true, MarkerSender.DEFAULT_DELAY);
    }

    private void sendIfConnected(final @NotNull VirtualFile file, boolean skipOpened) {
        sendIfConnected(file, skipOpened, MarkerSender.DEFAULT_DELAY);
    }

    /**
     * Gate in front of the sender. When disconnected, the file is remembered once (it is a set)
     * for replay in connected. Files the session's modules report as external are dropped. With
     * skipOpened, files recorded by fileOpened and not yet closed are dropped.
     */
    private void sendIfConnected(final @NotNull VirtualFile file, boolean skipOpened, int delay) {
        if (!connected) {
            toSendAfterConnected.add(file);
            return;
        }

        if (session.modules.isExternal(file)) {
            return;
        }

        if (skipOpened && openedFiles.contains(file)) {
            return;
        }

        sender.schedule(file, delay);
    }

    private void sendDiagnostics(VirtualFile file) {
        if (!SEND_MARKERS) {
            return;
        }

        // Files that get no URI from the session's modules are skipped. The markup model is tried
        // first; the code-smell scan runs only when no document or model was found.
        String uri = session.modules.toURI(file);
        if (uri == null) {
            return;
        }

        UIUtils.readInUIAsync(() -> {
            if (!sendDiagnosticsFromMarkupModel(file, uri)) {
                sendDiagnosticsFromCodeSmells(file, uri);
            }
        });
    }

    /**
     * Fallback used when the document has no markup model.
     */
    private void sendDiagnosticsFromCodeSmells(VirtualFile file, String uri) {
        List<Diagnostic> diagnostics = new ArrayList<>();

        UIUtils.readInUIAsync(() -> {

            // Warnings are kept only if the presence edit history has an edit for this URI. Errors
            // are always kept and other severities never are. Example: with WARNINGS_LIMIT at 3
            // and five warnings, the first three in iteration order are kept.
            final boolean showWarnings = presenceService.getEditHistory().stream().anyMatch(edit -> edit.uri.equals(uri));
            // An AtomicInteger is used because the count changes inside lambdas, which can capture
            // only effectively final locals.
            AtomicInteger reportedWarnings = new AtomicInteger(0);

            // Markers are emitted when the findProblems future completes, not when this method
            // returns.
            problemDetector.findProblems(file).thenAccept(problems -> {

                problems.forEach((CodeSmellInfo info) -> {
                    DiagnosticUtils.createFrom(info).ifPresent(diagnostic -> {
                        if (diagnostic.severity == Diagnostic.SEV_ERROR //always report errors
                                || (showWarnings && diagnostic.severity == Diagnostic.SEV_WARNING && reportedWarnings.get() < DiagnosticUtils.WARNINGS_LIMIT)) {
                            diagnostics.add(diagnostic);
                            if (diagnostic.severity == Diagnostic.SEV_WARNING) {
                                reportedWarnings.set(reportedWarnings.get() + 1);
                            }
                        }
                    });

                });

                String data = encryptIfNeeded(diagnostics.toArray(new Diagnostic[0]));
                emitter.setMarkers(uri, "CodeTogether", data);

            });
        });

    }

    /**
     * @return true if a markup model was found for the file
     */
    private boolean sendDiagnosticsFromMarkupModel(VirtualFile file, String uri) {
        List<Diagnostic> diagnostics = new ArrayList<>();

        Optional<Document> match = EditorUtils.getDocument(file, session.project);
        if (!match.isPresent()) {
            return false;
        }

        Document doc = match.get();
        MarkupModelEx model = (MarkupModelEx) DocumentMarkupModel.forDocument(doc, session.project, false);
        if (model == null) {
            return false;
        }

        boolean isModelEmpty = model.getAllHighlighters().length == 0;

        // An empty model counts as found, so the code-smell fallback is skipped and setMarkers is
        // not called for this file.
        if (isModelEmpty) {
            return true;
        }

        // Same filter as the code-smell path: errors always, warnings only for edited URIs and up
        // to WARNINGS_LIMIT.
        final boolean showWarnings = presenceService.getEditHistory().stream().anyMatch(edit -> edit.uri.equals(uri));
        AtomicInteger reportedWarnings = new AtomicInteger(0);

        // Walks every highlighter that overlaps the whole text. The processor returns true for
        // each one, so processing never stops early.
        model.processRangeHighlightersOverlappingWith(0, doc.getTextLength(), (RangeHighlighterEx marker) -> {

            Object tooltip = marker.getErrorStripeTooltip();
            // Only highlighters whose tooltip is a HighlightInfo become diagnostics; the rest are
            // skipped.
            if (tooltip instanceof HighlightInfo) {
                HighlightInfo info = (HighlightInfo) tooltip;
                DiagnosticUtils.createFrom(info, doc).ifPresent(diagnostic -> {

                    if (diagnostic.severity == Diagnostic.SEV_ERROR //always report errors
                            || (showWarnings && diagnostic.severity == Diagnostic.SEV_WARNING && reportedWarnings.get() < DiagnosticUtils.WARNINGS_LIMIT)) {
                        diagnostics.add(diagnostic);
                        if (diagnostic.severity == Diagnostic.SEV_WARNING) {
                            reportedWarnings.set(reportedWarnings.get() + 1);
                        }
                    }
                });
            }

            return true;
        });

        emitter.setMarkers(uri, "CodeTogether", encryptIfNeeded(diagnostics.toArray(new Diagnostic[0])));

        return true;
    }

    /**
     * Serializes the array to JSON and encrypts it only when the connection is end-to-end. The
     * result is what both paths pass to emitter.setMarkers under the "CodeTogether" source.
     */
    private String encryptIfNeeded(Diagnostic[] diagnostics) {
        // serialize
        String data = JsonUtil.toJson(diagnostics);

        // encrypt data if needed
        if (this.connection.isEndToEnd()) {
            data = this.connection.encrypt(data, false);
        }
        return data;
    }
}
