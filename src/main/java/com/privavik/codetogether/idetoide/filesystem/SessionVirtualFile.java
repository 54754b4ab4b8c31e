/*
 * Represents one file or directory of a remote shared session inside the IntelliJ virtual file
 * system, and fetches its metadata and text lazily through the session's file-system service.
 * populateFileInfo fetches stat data and caches it in fileStat, and doInitChildren builds child
 * files from that stat. contentsToByteArray or sync fetch the text, decrypt it when the result is
 * marked encrypted, and cache it until refresh, a remote timestamp change or clearContentCache
 * drops it. Writes go through getOutputStream, whose close fires a contents-changed event and
 * sends the text back to the service unless a save is in progress. A single lock object guards
 * fileStat, content, children and the pending sync future.
 */
package com.privavik.codetogether.idetoide.filesystem;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.FileResolvedContent;
import com.privavik.codetogether.apis.structs.FileSetContentOptions;
import com.privavik.codetogether.apis.structs.FileStat;
import com.privavik.codetogether.idetoide.apis.IClEditingService;
import com.privavik.codetogether.idetoide.apis.IClFileSystem;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.util.ClRevisionManager;
import com.privavik.codetogether.util.CapabilityUtils;
import com.privavik.codetogether.util.UIUtils;
import com.privavik.org.jetbrains.plugins.textmate.CTFileType;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.persistent.FSRecords;
import com.intellij.util.LineSeparator;
import com.intellij.util.LocalTimeCounter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SessionVirtualFile extends VirtualFile implements VirtualFileWithId {

    /**
     * Seconds that contentsToByteArray waits for the remote content before the load counts as
     * failed.
     */
    private static final int CONTENT_TIMEOUT = 30;
    /**
     * Seconds that populateFileInfo waits for a remote stat; save also uses it as the wait for the
     * remote save call.
     */
    private static final int FILESTAT_TIMEOUT = 30;

    /**
     * Remote URI of this entry; path and name are always derived from it, in the constructor and
     * in changeUri.
     */
    private String uri;
    private String path;
    private String name;
    /**
     * Record id taken from FSRecords once per instance and returned unchanged by getId.
     */
    private final int id;
    private final ClSession session;

    /**
     * Null only for the root entry, for which getCanonicalPath answers with the project base path.
     */
    private SessionVirtualFile parent;
    private final SessionFileSystem fs;
    /**
     * Null means the children were never loaded, and doInitChildren then builds them once; a
     * non-null set, even an empty one, stops any rebuild.
     */
    private Set<VirtualFile> children;

    /**
     * The last stat received; setting it to null makes the next populateFileInfo fetch again,
     * which refresh, changeUri and save rely on.
     */
    @Nullable
    private FileStat fileStat;
    private long timeStamp;
    /**
     * Modification stamp reported to the platform; it changes on a closed write, on a remote
     * timestamp change and on a load marked dirty.
     */
    private long localModificationStamp;
    private Long size;
    private boolean directory;
    private boolean writable;
    /**
     * Decoded text cache; null means the next contentsToByteArray fetches from the service.
     */
    private String content;
    /**
     * Set on the first successful content load and never cleared afterwards.
     */
    private boolean everLoaded;
    /**
     * Set by saving(); the next output-stream close then skips sending content to the service and
     * resets the flag.
     */
    private boolean saveInProgress;
    private boolean deleted;

    /**
     * Capability names from the last content load; isSupported answers false until then.
     */
    private List<String> capabilities;

    private final Object lock = new Object();

    private boolean containsCRLF;

    /**
     * Fetch started by sync and still pending; while it is set, clearContentCache leaves the
     * cached text alone.
     */
    private CompletableFuture<Boolean> syncFuture;
    /**
     * Wall-clock milliseconds until which a pending sync still counts as current.
     */
    private long syncingUntil;

    SessionVirtualFile(FileStat fileStat, SessionVirtualFile parent, SessionFileSystem fs, ClSession session) {
        this(fileStat.uri, fileStat, parent, fs, session);
    }

    SessionVirtualFile(String uri, SessionVirtualFile parent, SessionFileSystem fs, ClSession session) {
        this(uri, null, parent, fs, session);
    }

    SessionVirtualFile(String uri, @Nullable FileStat fileStat, SessionVirtualFile parent, SessionFileSystem fs, ClSession session) {
        if (fileStat != null) {
            this.timeStamp = fileStat.lastModification;
            this.size = fileStat.size;
            this.directory = fileStat.isDirectory;
            this.fileStat = fileStat;
        }
        this.uri = uri;
        this.parent = parent;
        this.fs = fs;
        this.session = session;
        // The stamp starts at the current counter value, so a new instance never reuses a previous
        // stamp.
        this.localModificationStamp = LocalTimeCounter.currentTime();
        // The constructor links itself into the parent's child set, so creating an instance is
        // enough to make it listed under its parent.
        if (parent != null) {
            if (parent.children == null) {
                parent.children = new HashSet<>();
            }
            parent.children.add(this);
        }
        // A stat reporting zero children marks the directory as already loaded, so doInitChildren
        // returns without building anything.
        if(fileStat != null && fileStat.children != null && fileStat.children.length == 0) {
            this.children = new HashSet<>();
        }
        // isReadOnly reads fileStat, so this must run after the stat was stored above.
        this.writable = !isReadOnly();
        try {
            URI u = new URI(uri);
            this.path = u.getSchemeSpecificPart().substring(2);
            this.name = this.path.substring(this.path.lastIndexOf('/') + 1);
        } catch (URISyntaxException e) {
            CodeTogetherCore.log(e);
        }
        this.id = FSRecords.createRecord();
    }

    @NotNull
    @Override
    public VirtualFileSystem getFileSystem() {
        // Every accessor of this shape throws through $$$reportNull$$$0 when its field is null,
        // instead of returning null from a @NotNull method.
        SessionFileSystem fs = this.fs;
        if (fs == null) {
            $$$reportNull$$$0(0);
        }
        return fs;
    }

    @NotNull
    @Override
    public String getPath() {
        String path = this.path;
        if (path == null) {
            $$$reportNull$$$0(1);
        }
        return path;
    }

    @NotNull
    @Override
    public String getName() {
        String name = this.name;
        if (name == null) {
            $$$reportNull$$$0(2);
        }
        return name;
    }

    @Override
    public String toString() {
        return "SessionVirtualFile: " + uri;
    }

    public VirtualFile getParent() {
        return parent;
    }

    @Nullable
    public VirtualFile getCanonicalFile() {
        return null;
    }

    @Override
    public boolean isWritable() {
        return writable;
    }

    @Override
    public boolean isValid() {
        return !deleted;
    }

    @Override
    public boolean isDirectory() {
        // May block for up to FILESTAT_TIMEOUT seconds when no stat is cached yet.
        populateFileInfo(false);
        return directory;
    }

    @Override
    public VirtualFile[] getChildren() {
        // Indexing and VCS scanning must not pull remote children
        boolean fromContentIterator = Arrays.stream(Thread.currentThread().getStackTrace())
                .anyMatch(t -> {
                    String filename = t.getFileName();
                    if(filename == null) return false;
                    return  filename.equals("FileIndexBase.java") ||
                            filename.equals("VcsRootScanner.java") ||
                            filename.equals("IndexedFilesListener.java");
                });
        // The children stay unloaded here, so a later call from another caller still loads them.
        if(fromContentIterator) return new VirtualFile[0];

        synchronized (lock) {
            doInitChildren(false);
            return children != null ? children.toArray(new VirtualFile[0]) : new VirtualFile[0];
        }
    }

    @Nullable
    @Override
    public VirtualFile findChild(@NotNull @NonNls String name) {
        if (name == null) {
            $$$reportNull$$$0(3);
        }
        synchronized (lock) {
            // Goes through getChildren, so the listed scanners get null; the lock is reentrant, so
            // the nested lock in getChildren does not block. The first child with an equal name
            // wins.
            return Arrays.stream(getChildren())
                    .filter(f -> f.getName().equals(name))
                    .findFirst()
                    .orElse(null);
        }
    }

    @NotNull
    public CharSequence getNameSequence() {
        String name = this.name;
        if (name == null) {
            $$$reportNull$$$0(4);
        }
        return name;
    }

    public int getId() {
        return id;
    }

    @NotNull
    public FileType getFileType() {
        // The same file type is returned for every entry, whatever its name.
        FileType type = CTFileType.INSTANCE;
        if (type == null) {
            $$$reportNull$$$0(5);
        }
        return type;
    }

    public InputStream getInputStream() {
        // Built from contentsToByteArray, so the same skip rules, cache and failure text apply.
        return new ByteArrayInputStream(contentsToByteArray());
    }

    @NotNull
    public OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) {
        // Written bytes stay in memory; nothing is stored or sent before close.
        return new ByteArrayOutputStream() {
            private boolean closed;
            @Override
            public void close() throws IOException {
                if (closed) return;
                super.close();
                long oldModificationStamp = localModificationStamp;
                // Equal stamps mean no change is reported, so the written bytes are discarded.
                if (oldModificationStamp != newModificationStamp) {
                    fs.fireContentsChanged(requestor,
                            SessionVirtualFile.this,
                            oldModificationStamp,
                            newModificationStamp,
                            false,
                            () -> {
                                try {
                                    // buf and count are the stream's own buffer and fill level,
                                    // decoded as UTF-8.
                                    content = new String(buf, 0, count, StandardCharsets.UTF_8);
                                    if (!saveInProgress) {
                                        populateFileInfo(false);
                                        // populateFileInfo runs first so that fileStat is current
                                        // for setContent.
                                        IClFileSystem service = getFileSystemService();
                                        if (service != null) {
                                            String encrypted = session.encrypt(content, true);
                                            FileSetContentOptions options = new FileSetContentOptions();
                                            options.encoding = StandardCharsets.UTF_8.displayName();
                                            options.compressed = true;
                                            // Marked as encrypted only when encrypt returned
                                            // different text; unchanged text means it is sent as
                                            // plain text.
                                            options.encrypted = !encrypted.equals(content);
                                            service.setContent(fileStat, encrypted, options);
                                        }
                                    }
                                } finally {
                                    // The stamps and flags update even when sending throws, so the
                                    // platform still sees the new stamp.
                                    closed = true;
                                    saveInProgress = false;
                                    timeStamp = newTimeStamp;
                                    localModificationStamp = newModificationStamp;
                                }
                            });
                }
            }
        };
    }

    @NotNull
    public byte[] contentsToByteArray() {
        // Indexing, VCS scanning and save checks get empty content instead of a remote load
        boolean fromContentIterator = Arrays.stream(Thread.currentThread().getStackTrace())
                .anyMatch(t -> {
                    String filename = t.getFileName();
                    String methodName = t.getMethodName();
                    if(filename == null) return false;
                    return  filename.equals("FileIndexBase.java") ||
                            filename.equals("VcsRootScanner.java") ||
                            filename.equals("IndexedFilesListener.java") ||
                            methodName.contains("isSaveNeeded");
                });
        if(fromContentIterator) {
            byte[] bytes = "".getBytes();
            if (bytes == null) $$$reportNull$$$0(6);
            return bytes;
        }

        IClFileSystem service = getFileSystemService();
        if(service == null) {
            // With no service or connection, the entry turns read-only and the failure text is
            // returned as content without being cached.
            this.writable = false;
            byte[] bytes = getLoadingFailureMessage().getBytes();
            if (bytes == null) {
                $$$reportNull$$$0(7);
            }
            return bytes;
        }
        // Cached text is served without a remote call.
        if (this.content != null) {
            byte[] bytes = this.content.getBytes(StandardCharsets.UTF_8);
            if (bytes == null) {
                $$$reportNull$$$0(8);
            }
            return bytes;
        }

        populateFileInfo(false);

        byte[] loaded;
        synchronized (lock) {
            try {
                // A pending sync would set content on its own later; completing it with false
                // gives its callers false, and clearing the field lets clearContentCache drop
                // content again.
                if (syncFuture != null) {
                    syncFuture.complete(false);
                    syncFuture = null;
                }

                // Blocks for up to CONTENT_TIMEOUT seconds; a timeout or remote failure goes to
                // the catch below.
                FileResolvedContent result = service.resolveContent(uri).get(CONTENT_TIMEOUT, TimeUnit.SECONDS);

                this.content = result.encrypted ?
                        session.decrypt(result.content, result.compressed) :
                        result.content;
                if (!everLoaded) {
                    everLoaded = true;
                }
                this.writable = !isReadOnly();
                this.capabilities = Arrays.asList(result.capabilities);
                // One CRLF anywhere is enough: "a\r\nb\nc" counts as CRLF, while "a\nb" counts as
                // LF.
                LineSeparator lineSeparator = content.contains(LineSeparator.CRLF.getSeparatorString()) ?
                        LineSeparator.CRLF : LineSeparator.LF;
                setDetectedLineSeparator(lineSeparator.getSeparatorString());
                this.containsCRLF = lineSeparator == LineSeparator.CRLF;
                ClRevisionManager.INSTANCE.update(uri, result.revision);
                // A dirty result gets a fresh stamp, so the platform treats the content as
                // changed.
                if (result.dirty) {
                    localModificationStamp = LocalTimeCounter.currentTime();
                }
            } catch (Exception e) {
                // Any failure marks the entry read-only and returns the failure text in place of
                // the content.
                CodeTogetherCore.log(e);
                this.writable = false;
                return getLoadingFailureMessage().getBytes();
            }
            // Read under the lock: a refresh from the host's watcher may drop the content meanwhile.
            loaded = this.content.getBytes(StandardCharsets.UTF_8);
        }
        byte[] bytes = loaded;
        if (bytes == null) {
            $$$reportNull$$$0(10);
        }
        return bytes;
    }

    public long getTimeStamp() {
        // May fetch the stat first, so the time reflects the remote last modification.
        populateFileInfo(false);
        return this.timeStamp;
    }

    public long getModificationStamp() {
        return this.localModificationStamp;
    }

    public long getLength() {
        populateFileInfo(false);
        // Reports 0 while the size is unknown, e.g. when no stat could be fetched.
        return this.size != null ? this.size : 0;
    }

    /**
     * Drops stat and content so the next access fetches both again; recursion goes through
     * getChildren, which may load children and returns none for the scanners it skips.
     */
    public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {
        synchronized (lock) {
            this.fileStat = null;
            this.content = null;
        }

        if (recursive) {
            Arrays.stream(this.getChildren()).forEach(f -> f.refresh(asynchronous, true));
        }
        if (postRunnable != null) {
            postRunnable.run();
        }
    }

    /**
     * Skipped while a sync is pending, because that sync sets content itself when it completes.
     */
    public void clearContentCache() {
        synchronized (lock) {
            if(syncFuture == null) {
                this.content = null;
            }
        }
    }

    public void setWritable(boolean value) {
        this.writable = value;
    }

    @Nullable
    public String getDetectedLineSeparator() {
        String detected = super.getDetectedLineSeparator();
        // Falls back to LF when nothing was detected, e.g. before the first load.
        return detected != null ? detected : LineSeparator.LF.getSeparatorString();
    }

    public boolean isContainsCRLF() {
        return containsCRLF;
    }

    public String getUri() {
        return this.uri;
    }

    public ClSession getSession() {
        return this.session;
    }

    public void addChild(VirtualFile file) {
        // Loading first means a later initial load cannot replace the set that holds the added
        // file, because a non-null set is never rebuilt. Files are added only to directories.
        if(isDirectory()) {
            doInitChildren(false);
            children.add(file);
        }
    }

    public void removeChild(VirtualFile file) {
        if(isDirectory()) {
            doInitChildren(false);
            children.remove(file);
        }
    }

    public void remove() {
        // After this call isValid is false; the entry must have a parent.
        this.deleted = true;
        parent.removeChild(this);
    }

    /**
     * The old parent forgets this entry, any child of the new parent with the target URI is
     * dropped so this entry replaces it, and then the URI and derived names change.
     */
    public void moveTo(SessionVirtualFile newParent, String fileUri) {
        this.parent.removeChild(this);
        this.parent = newParent;
        if (newParent.children != null) {
            Optional<VirtualFile> existingFile = newParent.children.stream()
                    .filter(f -> ((SessionVirtualFile) f).uri.equals(fileUri))
                    .findFirst();
            if(existingFile.isPresent()) {
                newParent.children.remove(existingFile.get());
            }
        }
        newParent.addChild(this);
        changeUri(fileUri);
    }

    /**
     * Recomputes path and name with the constructor's rule and clears the stat so it is fetched
     * under the new URI; cached content is kept.
     */
    public void changeUri(String newUri) {
        this.uri = newUri;
        try {
            URI u = new URI(uri);
            path = u.getSchemeSpecificPart().substring(2);
            name = path.substring(path.lastIndexOf('/') + 1);
        } catch (URISyntaxException e) {
            CodeTogetherCore.log(e);
        }
        synchronized (lock) {
            fileStat = null;
        }
    }

    public void saving() {
        this.saveInProgress = true;
    }

    /**
     * Matches by capability name against the list from the last content load.
     */
    public boolean isSupported(CapabilityUtils.Capability capability) {
        return capabilities != null && capabilities.contains(capability.getName());
    }

    /**
     * Asks the remote editing service to save, waiting up to 10 seconds for the service and
     * FILESTAT_TIMEOUT for the save. Without a connection or service it returns early and keeps
     * the stat; otherwise the stat is cleared even after a failure.
     */
    public void save() {
        synchronized (lock) {
            try {
                if(!session.clientService.isConnected()) return;
                IClEditingService service = session.clientService.getService(IClEditingService.class)
                        .get(10, TimeUnit.SECONDS);
                if(service == null) return;
                service.save(uri).get(FILESTAT_TIMEOUT, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                CodeTogetherCore.log(e);
            }
            fileStat = null;
        }
    }

    public CompletableFuture<Boolean> sync() {
        synchronized (lock) {
            if (syncFuture != null) {
                // Example: sync at t=0 sets the window to 15000 ms; a call at t=5000 ends the old
                // fetch with false and starts a new one, while a call at t=20000 with the old
                // fetch still pending returns false and starts nothing.
                if (syncingUntil < System.currentTimeMillis()) {
                    return CompletableFuture.completedFuture(false);
                } else {
                    syncFuture.complete(false);
                }
            }
            syncingUntil = System.currentTimeMillis() + 15_000;
            // Content is dropped at once, so a read before the fetch completes loads content
            // itself and ends this sync with false.
            content = null;
            IClFileSystem service = getFileSystemService();
            if (service != null) {
                try {
                    syncFuture = service.resolveContent(uri)
                            .thenApply(result -> {
                                // The result clears the pending marker and stores the decoded text
                                // under the lock, so readers never see them half set.
                                synchronized (lock) {
                                    syncFuture = null;
                                    content = result.encrypted ?
                                            session.decrypt(result.content, result.compressed) :
                                            result.content;
                                }
                                return true;
                            });
                } catch (FileNotFoundException e) {
                    CodeTogetherCore.log(e);
                }
            }
        }
        // Returns false at once when no service was available or the fetch could not start.
        return syncFuture != null ? syncFuture : CompletableFuture.completedFuture(false);
    }

    @Nullable
    public String getCanonicalPath() {
        // The root maps to the project base path; other entries use the platform's default.
        if(getParent() == null) return session.project.getBasePath();
        return super.getCanonicalPath();
    }

    public void getChildrenWithEvents() {
        // Loads children and fires a create event for each one; it does nothing if they are
        // already loaded.
        doInitChildren(true);
    }

    /**
     * Returns the cached file for the child's path if one exists, so each path maps to one
     * instance. Otherwise it creates the file, with or without a create event. A URI that cannot
     * be parsed gives null.
     */
    @Nullable
    public VirtualFile createChild(FileStat child, boolean fireEvents) {
        try {
            String path = SessionFileSystem.getPathFromURI(child.uri);
            VirtualFile childFile = this.fs.findFileByPathCached(path);
            if (childFile != null) {
                return childFile;
            }
            if(fireEvents) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                VFileCreateEvent event = this.fs.createCreateEvent(this, this, name, child.isDirectory);
                assert event != null;
                // Carries the file created inside the UI-thread task back to this thread.
                AtomicReference<VirtualFile> newChild = new AtomicReference<>();
                UIUtils.writeInUISync(() -> {
                    // A valid event is processed and the file is created within it; an invalid one
                    // yields the file the event already refers to.
                    if(event.isValid()) {
                        fs.processEvent(event, () -> {
                            newChild.set(fs.createSessionFile(child, this, session));
                        });
                    } else {
                        newChild.set(event.getFile());
                    }
                });
                return newChild.get();
            } else {
                return this.fs.createSessionFile(child, this, session);
            }
        } catch (URISyntaxException e) {
            CodeTogetherCore.log(e);
        }
        return null;
    }

    public boolean wasEverLoaded() {
        return everLoaded;
    }

    private void doInitChildren(boolean withEvents) {
        FileStat[] childStats;
        synchronized (lock) {
            // Passing true allows a directory stat to be fetched again while its children are
            // still unloaded.
            populateFileInfo(true);
            // No stat, e.g. when disconnected, leaves children as they are.
            if (fileStat == null) {
                return;
            }
            if (fileStat.children == null) {
                // A missing child array is treated as empty, so a directory then loads as having
                // no children.
                fileStat.children = new FileStat[0];
            }
            if (children != null) {
                return;
            }
            if (!withEvents) {
                // Without events, creation needs no UI thread, so it runs entirely inside the
                // lock.
                children = Arrays.stream(fileStat.children)
                        .map(child -> createChild(child, false))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());
                return;
            }
            // The array is captured so it can be used after the lock is released.
            childStats = fileStat.children;
        }
        // Creating children with events waits for the UI thread, so it runs outside the lock.
        Set<VirtualFile> created = Arrays.stream(childStats)
                .map(child -> createChild(child, true))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        synchronized (lock) {
            // Another thread may have loaded children meanwhile, so the created files are merged
            // into its set rather than replacing it.
            if (children == null) {
                children = created;
            } else {
                children.addAll(created);
            }
        }
    }

    /**
     * Fetches a stat unless one is cached and is enough: a directory stat when not asked for
     * children, or a file stat with a known size. E.g. a directory with a cached stat and loaded
     * children never fetches, even when asked for children.
     */
    private void populateFileInfo(boolean forChildren) {
        synchronized (lock) {
            IClFileSystem service = getFileSystemService();
            if (service == null) {
                return;
            }

            if (fileStat != null) {
                if (fileStat.isDirectory && !forChildren) {
                    return;
                } else if (!fileStat.isDirectory && fileStat.size != null) {
                    return;
                }
            }
            if (fileStat == null || !fileStat.isDirectory || children == null) {
                try {
                    CompletableFuture<FileStat> fileStatFuture = service.getFileStat(uri);
                    fileStatFuture.exceptionally(throwable -> null);
                    FileStat updated = fileStatFuture
                            .get(FILESTAT_TIMEOUT, TimeUnit.SECONDS);
                    if (updated != null) {
                        timeStamp = updated.lastModification;
                        // A file whose remote time differs from the cached one gets, on the UI
                        // thread under a write action, a contents-changed event with a new stamp,
                        // and its cached text is dropped so the next read fetches it again.
                        if (fileStat != null && !fileStat.isDirectory && fileStat.lastModification != updated.lastModification) {
                            UIUtils.writeInUIAsync(() ->
                                WriteAction.run(() -> {
                                    long oldModificationStamp = localModificationStamp;
                                    long newModificationStamp = LocalTimeCounter.currentTime();
                                    fs.fireContentsChanged(
                                            SessionVirtualFile.this,
                                            SessionVirtualFile.this,
                                            oldModificationStamp,
                                            newModificationStamp,
                                            false,
                                            () -> {
                                                content = null;
                                                localModificationStamp = newModificationStamp;
                                            });
                                })
                            );
                        }
                        this.size = updated.size;
                        this.directory = updated.isDirectory;
                        this.writable = !isReadOnly();
                        fileStat = updated;
                    }
                } catch (Exception e) {
                    // A failed or timed-out fetch keeps the old stat and values.
                    CodeTogetherCore.log("Unable to retrieve data for " + uri, e);
                }
            }
        }
    }

    private boolean isReadOnly() {
        // Read-only when the connection lacks write permission or the stat is flagged read-only.
        return !session.clientService.getConnection().getPermissions().canWrite() ||
                (fileStat != null && fileStat.readonly);
    }

    private IClFileSystem getFileSystemService() {
        // Returns null when the session has no service or the client is disconnected; callers
        // treat null as unavailable.
        IClFileSystem service = session.getFileSystem();
        if(service == null || !session.clientService.isConnected()) {
            return null;
        }
        return service;
    }


    private String getLoadingFailureMessage() {
        // Text served as the file content whenever loading is impossible or fails.
        return "Failed to load the content. Please check the connection status in a CodeTogether tool window.\n\n" +
                "If session is still active, please try to reopen the file.";
    }

    /**
     * Always throws: code 3 gives an IllegalArgumentException naming the name parameter of
     * findChild, and every other code gives an IllegalStateException naming the method that
     * returned null. Codes 6 to 10 name contentsToByteArray, and 0 or any unlisted code names
     * getFileSystem.
     */
    private static void $$$reportNull$$$0(int code) {
        String message;
        switch (code) {
            case 3:
                message = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
                break;
            default:
                message = "@NotNull method %s.%s must not return null";
                break;
        }
        int argumentCount;
        switch (code) {
            case 3:
                argumentCount = 3;
                break;
            default:
                argumentCount = 2;
                break;
        }
        Object[] arguments = new Object[argumentCount];
        switch (code) {
            case 3:
                arguments[0] = "name";
                break;
            default:
                arguments[0] = "com/privavik/codetogether/idetoide/filesystem/SessionVirtualFile";
                break;
        }
        switch (code) {
            case 1:
                arguments[1] = "getPath";
                break;
            case 2:
                arguments[1] = "getName";
                break;
            case 3:
                arguments[1] = "com/privavik/codetogether/idetoide/filesystem/SessionVirtualFile";
                break;
            case 4:
                arguments[1] = "getNameSequence";
                break;
            case 5:
                arguments[1] = "getFileType";
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                arguments[1] = "contentsToByteArray";
                break;
            default:
                arguments[1] = "getFileSystem";
                break;
        }
        switch (code) {
            case 3:
                arguments[2] = "findChild";
                break;
            default:
                break;
        }
        String formatted = String.format(message, arguments);
        RuntimeException exceptionToThrow;
        switch (code) {
            case 3:
                exceptionToThrow = new IllegalArgumentException(formatted);
                break;
            default:
                exceptionToThrow = new IllegalStateException(formatted);
                break;
        }
        throw exceptionToThrow;
    }
}
