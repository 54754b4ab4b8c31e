/*
 * Presents the files of shared sessions as an IntelliJ virtual file system under the "ctfile"
 * protocol, where every path starts with a session uuid segment, as in "/<uuid>/src/A.java".
 * Lookups go through a per-session cache keyed by path. Missing entries are built parent-first by
 * asking the session's remote file service for file stats, or are seeded in bulk from a compact
 * tree by InitialTreeLoader. Delete, move, rename, copy and create calls each wrap their remote
 * call and cache update in processEvent, which publishes before and after VFS_CHANGES events
 * around the work and needs write access. Requestors that are the session's own file system
 * clients skip the remote call and only mirror a change already made.
 */
package com.privavik.codetogether.idetoide.filesystem;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.FileStat;
import com.privavik.codetogether.apis.structs.FileStatCompact;
import com.privavik.codetogether.apis.structs.FileStatTree;
import com.privavik.codetogether.idetoide.apis.IClFileSystemWatcherClient;
import com.privavik.codetogether.idetoide.services.ClFileSystemClient;
import com.privavik.codetogether.idetoide.services.ClFileSystemWatcherClient;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.io.FileAttributes;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.openapi.vfs.impl.BulkVirtualFileListenerAdapter;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.intellij.util.EventDispatcher;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SessionFileSystem extends VirtualFileSystem {

    /**
     * Collects VirtualFileListeners; the constructor subscribes its multicaster to VFS_CHANGES, so
     * these listeners get per-file callbacks for the bulk events.
     */
    private final EventDispatcher<VirtualFileListener> myEventDispatcher = EventDispatcher.create(VirtualFileListener.class);

    public static final String PROTOCOL = "ctfile";
    public static final String FILE_URI_PREFIX = "file:///";
    public static final String SESSION_URI_PREFIX = PROTOCOL + ":///";

    /**
     * Resolved lazily on first getInstance call by asking the VirtualFileManager for the file
     * system registered under PROTOCOL, so the instance the platform created is the one returned.
     */
    private static class SessionFileSystemHolder {
        private static final SessionFileSystem ourInstance = (SessionFileSystem) VirtualFileManager.getInstance().getFileSystem(PROTOCOL);
    }

    /**
     * Outer key is the session uuid, inner key the absolute path "/<uuid>/...". Both the outer map
     * and the inner maps are synchronized, since lookups may add entries outside a write action.
     */
    private final Map<String, Map<String, SessionVirtualFile>> caches = Collections.synchronizedMap(new HashMap<>());

    private final InitialTreeLoader treeLoader;
    /**
     * Synchronous publisher on the application message bus; processEvent calls its before and
     * after hooks around each operation.
     */
    private final BulkFileListener eventEmitter;

    public static SessionFileSystem getInstance() {
        return SessionFileSystemHolder.ourInstance;
    }

    public SessionFileSystem() {
        Application app = ApplicationManager.getApplication();
        eventEmitter = app.getMessageBus().syncPublisher(VirtualFileManager.VFS_CHANGES);

        // The adapter turns bulk VFS events back into VirtualFileListener calls for the listeners
        // added through addVirtualFileListener.
        app.getMessageBus().connect().subscribe(VirtualFileManager.VFS_CHANGES, new BulkVirtualFileListenerAdapter(myEventDispatcher.getMulticaster(), this));

        treeLoader = new InitialTreeLoader();
    }

    /**
     * Drops the whole path cache of the session; later lookups start again from an empty map
     * created by computeIfAbsent.
     */
    public void dispose(ClSession session) {
        caches.remove(session.uuid);
    }

    @NotNull
    public String getProtocol() {
        return PROTOCOL;
    }

    @Nullable
    public VirtualFile findFileByPath(@NotNull String path) {
        if (path == null) {
            $$$reportNull$$$0(0);
        }

        // The session is taken from the first segment, so "/abc/src" looks up session "abc", while
        // "/abc" alone has no second segment and gives null.
        ClSession session = getSessionForPath(path);
        if (session == null) return null;

        // Cache keys always start with "/", so "abc/src" and "/abc/src" hit the same entry.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        // make sure we have a module linked for every file
        String moduleName = session.modules.extractModuleName(path);
        if (!session.modules.hasModule(moduleName)) {
            session.modules.addModule(moduleName);
        }

        // Inner maps are synchronized too because several threads may insert paths at once.
        Map<String, SessionVirtualFile> cache = caches.computeIfAbsent(session.uuid, key -> Collections.synchronizedMap(new HashMap<>()));

        if (cache.containsKey(path)) {
            return cache.get(path);
        }

        // lookups coming from the pointer manager only get cached files
        if (Arrays.stream(Thread.currentThread().getStackTrace())
                .anyMatch(frame -> frame.getClassName().endsWith(".VirtualFilePointerManagerImpl"))) {
            return null;
        }

        // A malformed path only reaches the log; the caller sees null.
        try {
            return getOrCreate(path, session, cache);
        } catch (URISyntaxException e) {
            CodeTogetherCore.log(e);
        }

        return null;
    }

    @Nullable
    public VirtualFile findFileByPathCached(@NotNull String path) {
        if (path == null) {
            $$$reportNull$$$0(1);
        }

        ClSession session = getSessionForPath(path);
        if (session == null) return null;

        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        Map<String, SessionVirtualFile> cache = caches.computeIfAbsent(session.uuid, key -> Collections.synchronizedMap(new HashMap<>()));

        return cache.get(path);
    }

    /**
     * Builds missing ancestors first by recursing on the parent path, so every created file has
     * its parent in the cache before it.
     */
    private SessionVirtualFile getOrCreate(String path, ClSession session, Map<String, SessionVirtualFile> cache) throws URISyntaxException {
        // The session root "/<uuid>" has no file of its own and ends the recursion with null.
        if (path.equals("/" + session.uuid)) {
            return null;
        }
        else if (cache.containsKey(path)) {
            return cache.get(path);
        }

        // For "/abc/src/A.java" the parent path is "/abc/src"; for "/abc/src" it is "/abc".
        String parentPath = path.substring(0, path.lastIndexOf('/'));
        // The multi-argument URI constructor percent-encodes characters that are illegal in a URI
        // path, such as spaces.
        String uri = new URI(null, null, "file://" + path, null).toString();

        // Entries right under the session root are built from the URI alone with a null parent and
        // no remote stat call.
        if (parentPath.equals("/" + session.uuid)) {
            SessionVirtualFile file = new SessionVirtualFile(uri, null, this, session);
            cache.put(path, file);
            return file;
        }
        else {
            SessionVirtualFile parent = getOrCreate(parentPath, session, cache);
            // Checking the cache again after the parent chain is built keeps an entry that
            // appeared in the meantime instead of replacing it.
            if (parent != null && !cache.containsKey(path)) {
                try {
                    // Blocks up to 30 seconds; a timeout or remote failure is logged and the
                    // method returns whatever the cache holds, usually null.
                    FileStat fileStat = session.getFileSystem().getFileStat(uri).get(30, TimeUnit.SECONDS);
                    // A directory gets an empty children array here, so createChild does not
                    // receive a child listing from this call.
                    if (fileStat.isDirectory) {
                        fileStat.children = new FileStat[0];
                    }
                    VirtualFile newFile = parent.createChild(fileStat, true);
                    cache.put(path, (SessionVirtualFile) newFile);
                }
                catch (Exception e) {
                    CodeTogetherCore.log(e);
                }
            }
            return cache.get(path);
        }
    }

    /**
     * Returns the existing cached file when the path derived from the stat URI is already known,
     * so repeated stats for one path yield a single instance.
     */
    public VirtualFile createSessionFile(FileStat fileStat, SessionVirtualFile parent, ClSession session) {
        try {
            String path = getPathFromURI(fileStat.uri);
            Map<String, SessionVirtualFile> cache = caches.computeIfAbsent(session.uuid, key -> Collections.synchronizedMap(new HashMap<>()));

            if (cache.containsKey(path)) {
                return cache.get(path);
            }

            SessionVirtualFile file = new SessionVirtualFile(fileStat, parent, this, session);
            cache.put(path, file);
            return file;
        }
        catch (URISyntaxException e) {
            CodeTogetherCore.log(e);
            return null;
        }
    }

    @Nullable
    public VirtualFile toFile(String uri) {
        try {
            String path = getPathFromURI(uri);
            return findFileByPath(path);
        }
        catch (URISyntaxException e) {
            CodeTogetherCore.log(e);
            return null;
        }
    }

    public static String toCTFileURI(String uri) {
        return uri.replace(FILE_URI_PREFIX, SESSION_URI_PREFIX);
    }

    public static String getPathFromURI(String uri) throws URISyntaxException {
        URI sessionUri = new URI(uri);
        return sessionUri.getSchemeSpecificPart().substring(2);
    }

    public static String getChildUri(SessionVirtualFile parent, String childName) throws URISyntaxException {
        String path = "//" + parent.getPath() + "/" + childName;
        return new URI("file", null, path, null).toString();
    }

    /**
     * Does nothing: contents come from the remote service, not from a local refresh.
     */
    @Override
    public void refresh(boolean asynchronous) {
    }

    @Nullable
    public VirtualFile refreshAndFindFileByPath(@NotNull String path) {
        if (path == null) {
            $$$reportNull$$$0(2);
        }

        VirtualFile file = findFileByPath(path);
        if (file != null) {
            file.refresh(false, false);
            return file;
        }

        return null;
    }

    /**
     * When the session marks the file read-only the IOException is swallowed and the delete
     * silently does nothing.
     */
    public void deleteFile(Object requestor, @NotNull VirtualFile file) {
        if (file == null) {
            $$$reportNull$$$0(3);
        }

        try {
            blockOperationIfNeeded(file, requestor);
        }
        catch (IOException e) {
            return;
        }

        VFileDeleteEvent event = new VFileDeleteEvent(requestor, file, false);
        processEvent(event, () -> {
            SessionVirtualFile toDelete = (SessionVirtualFile) file;
            try {
                ClSession session = toDelete.getSession();
                String toDeleteUri = toDelete.getUri();

                // deletions reported by the file system watcher are not passed back to the service
                if (!((requestor instanceof ClFileSystemWatcherClient))) {
                    session.getFileSystem().delete(toDeleteUri);
                }

                SessionVirtualFile parent = (SessionVirtualFile) file.getParent();
                if (parent != null) {
                    parent.removeChild(file);
                }
                // The cache entries of the file and its descendants are removed by path, so later
                // lookups of these paths go back to the service.
                caches.get(session.uuid).remove(toDelete.getPath());
                // The trailing "/" limits removal to descendants: deleting "/abc/src" drops
                // "/abc/src/A.java" but keeps "/abc/src2".
                caches.get(session.uuid).keySet().removeIf(key -> key.startsWith(toDelete.getPath() + "/"));
            }
            catch (Exception e) {
                // Failures are only logged, and processEvent still publishes the after event.
                CodeTogetherCore.log("Failed to remove file: " + toDelete.getPath(), e);
            }
        });
    }

    /**
     * Like deleteFile, a read-only refusal returns silently; remote or cache failures are rethrown
     * as IOException after the events have been published.
     */
    public void moveFile(Object requestor, @NotNull VirtualFile file, @NotNull VirtualFile newParent) throws IOException {
        if (file == null) {
            $$$reportNull$$$0(4);
        }
        if (newParent == null) {
            $$$reportNull$$$0(5);
        }

        try {
            blockOperationIfNeeded(file, requestor);
        }
        catch (IOException e) {
            return;
        }

        VFileMoveEvent event = new VFileMoveEvent(requestor, file, newParent);
        // The lambda cannot assign a local, so the failure is carried out through this reference
        // and thrown once processEvent returns.
        AtomicReference<IOException> exception = new AtomicReference<>();
        processEvent(event, () -> {
            SessionVirtualFile sourceFile = (SessionVirtualFile) file;
            SessionVirtualFile newParentFile = (SessionVirtualFile) newParent;
            ClSession session = sourceFile.getSession();
            String sourceUri = sourceFile.getUri();
            try {
                String targetUri = getChildUri(newParentFile, file.getName());

                FileStat fileStat;
                if (requestor instanceof ClFileSystemClient) {
                    // requested by the file system client: just read the file at the target uri
                    fileStat = session.getFileSystem().getFileStat(targetUri).get(30, TimeUnit.SECONDS);
                }
                else {
                    // otherwise move it remotely and use the returned file stat
                    fileStat = session.getFileSystem().move(sourceUri, targetUri).get(30, TimeUnit.SECONDS);
                }

                // The URI reported by the service is used rather than targetUri, so the local tree
                // follows the name the service actually chose.
                moveLocally(sourceFile, newParentFile, sourceUri, fileStat.uri, session);
            }
            catch (Exception e) {
                exception.set(new IOException("Failed to move file: " + sourceFile.getPath(), e));
            }
        });
        if (exception.get() != null) throw exception.get();
    }

    /**
     * Renaming is done remotely as a move within the same parent, then mirrored in the cache by
     * renameLocally.
     */
    public void renameFile(Object requestor, @NotNull VirtualFile file, @NotNull String newName) throws IOException {
        if (file == null) {
            $$$reportNull$$$0(6);
        }
        if (newName == null) {
            $$$reportNull$$$0(7);
        }

        try {
            blockOperationIfNeeded(file, requestor);
        }
        catch (IOException e) {
            return;
        }

        // A rename to the current name returns before any event is published or remote call made.
        if (file.getName().equals(newName)) {
            return;
        }

        VFilePropertyChangeEvent event = new VFilePropertyChangeEvent(requestor, file, VirtualFile.PROP_NAME, file.getName(), newName, false);
        AtomicReference<IOException> exception = new AtomicReference<>();
        processEvent(event, () -> {
            SessionVirtualFile sourceFile = (SessionVirtualFile) file;
            // Assumes the file has a parent; files right under the session root are created with a
            // null parent.
            SessionVirtualFile parentFile = (SessionVirtualFile) file.getParent();
            ClSession session = sourceFile.getSession();
            String sourceUri = sourceFile.getUri();
            try {
                String targetUri = getChildUri(parentFile, newName);

                FileStat fileStat;
                if (requestor instanceof ClFileSystemClient) {
                    // requested by the file system client: just read the file at the target uri
                    fileStat = session.getFileSystem().getFileStat(targetUri).get(30, TimeUnit.SECONDS);
                }
                else {
                    // otherwise move it remotely and use the returned file stat
                    fileStat = session.getFileSystem().move(sourceUri, targetUri).get(30, TimeUnit.SECONDS);
                }

                renameLocally(sourceFile, sourceUri, fileStat.uri, session);
            }
            catch (Exception e) {
                exception.set(new IOException("Failed to rename file: " + sourceFile.getPath(), e));
            }
        });
        if (exception.get() != null) throw exception.get();
    }

    @NotNull
    public VirtualFile copyFile(Object requestor, @NotNull VirtualFile file, @NotNull VirtualFile newParent, @NotNull String copyName) throws IOException {
        if (file == null) {
            $$$reportNull$$$0(8);
        }
        if (newParent == null) {
            $$$reportNull$$$0(9);
        }
        if (copyName == null) {
            $$$reportNull$$$0(10);
        }

        blockOperationIfNeeded(newParent, requestor);

        VFileCopyEvent event = new VFileCopyEvent(requestor, file, newParent, copyName);

        AtomicReference<IOException> exception = new AtomicReference<>();
        AtomicReference<VirtualFile> result = new AtomicReference<>();
        processEvent(event, () -> {
            SessionVirtualFile sourceFile = (SessionVirtualFile) file;
            SessionVirtualFile newParentFile = (SessionVirtualFile) newParent;
            ClSession session = sourceFile.getSession();
            String sourceUri = sourceFile.getUri();
            try {
                String targetUri = getChildUri(newParentFile, copyName);
                FileStat fileStat = session.getFileSystem().copy(sourceUri, targetUri).get(30, TimeUnit.SECONDS);
                // If the copy's path is already cached, that existing file is returned instead of
                // a new one.
                VirtualFile newFile = createSessionFile(fileStat, newParentFile, session);
                result.set(newFile);
            }
            catch (Exception e) {
                exception.set(new IOException("Failed to copy file: " + sourceFile.getPath(), e));
            }
        });

        if (exception.get() != null) throw exception.get();
        VirtualFile file1 = result.get();
        // The result stays null when processEvent skipped an invalid event, and this then throws
        // IllegalStateException.
        if (file1 == null) $$$reportNull$$$0(11);
        return file1;
    }

    @NotNull
    public VirtualFile createChildDirectory(Object requestor, @NotNull VirtualFile parent, @NotNull String dir) throws IOException {
        if (parent == null) {
            $$$reportNull$$$0(12);
        }
        if (dir == null) {
            $$$reportNull$$$0(13);
        }

        blockOperationIfNeeded(parent, requestor);

        // The assert only runs with assertions enabled; otherwise a null event fails inside
        // processEvent.
        VFileCreateEvent event = createCreateEvent(requestor, parent, dir, true);
        assert event != null;

        AtomicReference<IOException> exception = new AtomicReference<>();
        AtomicReference<VirtualFile> result = new AtomicReference<>();
        processEvent(event, () -> {
            SessionVirtualFile parentFile = (SessionVirtualFile) parent;
            ClSession session = parentFile.getSession();
            try {
                String uri = getChildUri(parentFile, dir);

                FileStat fileStat;
                if (requestor instanceof ClFileSystemWatcherClient) {
                    fileStat = session.getFileSystem().getFileStat(uri).get(30, TimeUnit.SECONDS);
                }
                else {
                    fileStat = session.getFileSystem().createFolder(uri).get(30, TimeUnit.SECONDS);
                }

                VirtualFile childFile = createSessionFile(fileStat, parentFile, session);
                result.set(childFile);
            }
            catch (Exception e) {
                exception.set(new IOException("Failed to create directory: " + parent.getPath() + "/" + dir, e));
            }
        });

        if (exception.get() != null) throw exception.get();
        VirtualFile file = result.get();
        if (file == null) $$$reportNull$$$0(14);
        return file;
    }

    @NotNull
    public VirtualFile createChildFile(Object requestor, @NotNull VirtualFile parent, @NotNull String file) throws IOException {
        if (parent == null) {
            $$$reportNull$$$0(15);
        }
        if (file == null) {
            $$$reportNull$$$0(16);
        }

        blockOperationIfNeeded(parent, requestor);

        VFileCreateEvent event = createCreateEvent(requestor, parent, file, false);
        assert event != null;

        AtomicReference<IOException> exception = new AtomicReference<>();
        AtomicReference<VirtualFile> result = new AtomicReference<>();
        processEvent(event, () -> {
            SessionVirtualFile parentFile = (SessionVirtualFile) parent;
            ClSession session = parentFile.getSession();
            try {
                String uri = getChildUri(parentFile, file);

                FileStat fileStat;
                if (requestor instanceof ClFileSystemWatcherClient) {
                    fileStat = session.getFileSystem().getFileStat(uri).get(30, TimeUnit.SECONDS);
                }
                else {
                    fileStat = session.getFileSystem().createFile(uri).get(30, TimeUnit.SECONDS);
                }

                VirtualFile childFile = createSessionFile(fileStat, parentFile, session);
                result.set(childFile);
            }
            catch (Exception e) {
                exception.set(new IOException("Failed to create file: " + parent.getPath() + "/" + file, e));
            }
        });

        if (exception.get() != null) throw exception.get();
        VirtualFile file1 = result.get();
        if (file1 == null) $$$reportNull$$$0(17);
        return file1;
    }

    /**
     * Reports the file system as writable; read-only rules are applied per session in
     * blockOperationIfNeeded.
     */
    public boolean isReadOnly() {
        return false;
    }

    public void addVirtualFileListener(@NotNull VirtualFileListener listener) {
        if (listener == null) {
            $$$reportNull$$$0(18);
        }

        myEventDispatcher.addListener(listener);
    }

    public void removeVirtualFileListener(@NotNull VirtualFileListener listener) {
        if (listener == null) {
            $$$reportNull$$$0(19);
        }

        myEventDispatcher.removeListener(listener);
    }

    /**
     * Requires write access and wraps the caller's operation in a content-change event, so
     * listeners see before and after notifications around it.
     */
    public void fireContentsChanged(Object requestor, @NotNull VirtualFile file, long oldModificationStamp, long newModificationStamp, boolean isFromRefresh, Runnable operation) {
        if (file == null) {
            $$$reportNull$$$0(20);
        }
        assertWriteAccessAllowed();

        VFileContentChangeEvent newEvent = new VFileContentChangeEvent(requestor, file, oldModificationStamp, newModificationStamp, isFromRefresh);
        processEvent(newEvent, operation);
    }

    /**
     * Returns a live view of the session's cache; the session must already have a cache entry, as
     * created by a lookup or by loadInitialTree.
     */
    public Collection<SessionVirtualFile> getAllFiles(String sessionId) {
        return caches.get(sessionId).values();
    }

    /**
     * Every mutating method runs its work through here: before hooks, then the operation, then
     * after hooks, all on the calling thread inside a write action.
     */
    public void processEvent(@NotNull VFileEvent event, Runnable operation) {
        if (event == null) {
            $$$reportNull$$$0(21);
        }
        ApplicationManager.getApplication().assertWriteAccessAllowed();
        // For an invalid event neither the events nor the operation run, so the caller's result
        // and exception references stay empty.
        if (event.isValid()) {
            List<VFileEvent> events = Collections.singletonList(event);
            eventEmitter.before(events);

            operation.run();

            eventEmitter.after(events);
        }
    }

    public void loadInitialTree(FileStatTree tree, ClSession session) {
        treeLoader.load(tree, session);
    }

    protected void assertWriteAccessAllowed() {
        ApplicationManager.getApplication().assertWriteAccessAllowed();
    }

    @Nullable
    private ClSession getSessionForPath(String path) {
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        int separator = path.indexOf('/');
        if (separator > 0) {
            String id = path.substring(0, separator);
            Optional<ClSession> session = ClSessionManager.getInstance().getFor(id);
            if (session.isPresent()) {
                return session.get();
            }
        }
        return null;
    }

    /**
     * Builds a create event through reflection so the same code works with both constructor
     * signatures of VFileCreateEvent; returns null if both attempts fail.
     */
    public VFileCreateEvent createCreateEvent(Object requestor, VirtualFile parent, String name, boolean isDirectory) {
        try {

            // the ChildInfo class marks the platform with the newer event constructor
            Class.forName("com.intellij.openapi.vfs.newvfs.events.ChildInfo");

            // Relies on the first public constructor being the eight-argument form whose last
            // parameter is the child info.
            Constructor<VFileCreateEvent> newConstructor = (Constructor<VFileCreateEvent>) VFileCreateEvent.class.getConstructors()[0];
            return newConstructor.newInstance(requestor, parent, name, isDirectory, null, null, false, null);

        }
        catch (ClassNotFoundException e) {

            try {
                // fall back to the older constructor signature
                Constructor<VFileCreateEvent> oldConstructor = VFileCreateEvent.class.getConstructor(Object.class, VirtualFile.class, String.class, boolean.class, FileAttributes.class, String.class, boolean.class, boolean.class);
                // The older form ends in two booleans instead of the child info object.
                return oldConstructor.newInstance(requestor, parent, name, isDirectory, null, null, false, false);
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The entry must be removed under the old path before changeUri, because the path is derived
     * from the URI and the file is then reinserted under its new path.
     */
    private void renameLocally(SessionVirtualFile file, String oldUri, String newUri, ClSession session) {
        caches.get(session.uuid).remove(file.getPath());
        file.changeUri(newUri);
        caches.get(session.uuid).put(file.getPath(), file);

        if (file.isDirectory()) {
            for (VirtualFile child : file.getChildren()) {
                SessionVirtualFile sessionChild = (SessionVirtualFile) child;

                String oldChildUri = ((SessionVirtualFile) child).getUri();
                String newChildUri = oldChildUri.replace(oldUri, newUri);

                renameLocally(sessionChild, oldChildUri, newChildUri, session);
            }
        }

    }

    /**
     * Only the moved file changes parent; its descendants stay under the same parents, so
     * renameLocally is enough to rewrite their URIs and cache keys.
     */
    private void moveLocally(SessionVirtualFile file, SessionVirtualFile newParent, String oldUri, String newUri, ClSession session) {
        caches.get(session.uuid).remove(file.getPath());
        file.moveTo(newParent, newUri);
        caches.get(session.uuid).put(file.getPath(), file);

        if (file.isDirectory()) {
            for (VirtualFile child : file.getChildren()) {
                SessionVirtualFile sessionChild = (SessionVirtualFile) child;

                String oldChildUri = ((SessionVirtualFile) child).getUri();
                String newChildUri = oldChildUri.replace(oldUri, newUri);

                renameLocally(sessionChild, oldChildUri, newChildUri, session);
            }
        }
    }

    /**
     * Non-session files and watcher requestors are never refused; otherwise the session decides,
     * throwing IOException for read-only files.
     */
    private void blockOperationIfNeeded(VirtualFile file, Object requestor) throws IOException {
        if (!(file instanceof SessionVirtualFile)) return;
        if ((requestor instanceof IClFileSystemWatcherClient)) return;

        SessionVirtualFile svf = (SessionVirtualFile) file;
        ClSession session = svf.getSession();
        session.throwIOErrorIfReadOnly(svf);
    }

    /**
     * Rebuilds full file stats from the compact tree depth-first, registering every directory and
     * file in the session cache as it goes.
     */
    private class InitialTreeLoader {

        /**
         * Each non-null root starts with an empty name stack and a null parent.
         */
        public void load(FileStatTree tree, ClSession session) {
            List<String> paths = new ArrayList<>();
            List<FileStat> roots = new ArrayList<>();
            for (FileStatCompact next : tree.roots) {
                if (next == null) continue;
                roots.add(reconstituteDirectoryStat(next, paths, null, session));
            }
        }

        /**
         * The directory's file is created before its children so each child is registered with its
         * parent already built.
         */
        private FileStat reconstituteDirectoryStat(FileStatCompact compact, List<String> paths, SessionVirtualFile parent, ClSession session) {
            paths.add(compact.name);

            FileStat stat = new FileStat();
            stat.uri = toRemoteUri(paths, session.uuid);
            stat.isDirectory = true;
            stat.lastModification = compact.lastModified;
            SessionVirtualFile file = (SessionVirtualFile) createSessionFile(stat, parent, session);

            List<FileStat> children = new ArrayList<>();

            if (compact.childDirectories != null) {
                for (FileStatCompact child : compact.childDirectories) {
                    if (child == null) continue;
                    children.add(reconstituteDirectoryStat(child, paths, file, session));
                }
            }

            if (compact.childFiles != null) {
                for (FileStatCompact child : compact.childFiles) {
                    if (child == null) continue;
                    children.add(reconstituteFileStat(child, paths, file, session));
                }
            }

            stat.children = children.toArray(new FileStat[0]);
            // Pops this directory's name so siblings processed next get the right URI.
            paths.remove(paths.size() - 1);

            return stat;
        }

        /**
         * A leaf: pushes its name, registers the file with its size, then pops the name again.
         */
        private FileStat reconstituteFileStat(FileStatCompact compact, List<String> paths, SessionVirtualFile parent, ClSession session) {
            paths.add(compact.name);

            FileStat stat = new FileStat();
            stat.uri = toRemoteUri(paths, session.uuid);
            stat.isDirectory = false;
            stat.lastModification = compact.lastModified;
            stat.size = compact.size;

            createSessionFile(stat, parent, session);

            paths.remove(paths.size() - 1);
            return stat;
        }

        private String toRemoteUri(List<String> paths, String session) {
            String path = "///" + session + (paths.isEmpty() ? "" : "/" + String.join("/", paths));
            try {
                return new URI("file", null, path, null).toString();
            }
            catch (URISyntaxException e) {
                // If the URI cannot be built, the plain unencoded string is used instead.
                return "file" + path;
            }
        }

    }

    @SuppressWarnings("Duplicates")
    private static void $$$reportNull$$$0(int index) {
        String format;
        switch (index) {
            case 11:
            case 14:
            case 17:
                format = "@NotNull method %s.%s must not return null";
                break;
            default:
                format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        }

        int argCount;
        // A null return message names only the class and method, so it takes two arguments, not
        // three.
        switch (index) {
            case 11:
            case 14:
            case 17:
                argCount = 2;
                break;
            default:
                argCount = 3;
        }

        Object[] args = new Object[argCount];
        // First argument: the parameter name, or for a null return the class name.
        switch (index) {
            case 3:
            case 4:
            case 6:
            case 8:
            case 16:
            case 20:
                args[0] = "file";
                break;
            case 5:
            case 9:
                args[0] = "newParent";
                break;
            case 7:
                args[0] = "newName";
                break;
            case 10:
                args[0] = "copyName";
                break;
            case 11:
            case 14:
            case 17:
                args[0] = "com/privavik/codetogether/idetoide/filesystem/SessionFileSystem";
                break;
            case 12:
            case 15:
                args[0] = "parent";
                break;
            case 13:
                args[0] = "dir";
                break;
            case 18:
            case 19:
                args[0] = "listener";
                break;
            case 21:
                args[0] = "event";
                break;
            default:
                args[0] = "path";
        }

        // For a null return the second argument is the method name; otherwise it is the class
        // name.
        switch (index) {
            case 11:
                args[1] = "copyFile";
                break;
            case 14:
                args[1] = "createChildDirectory";
                break;
            case 17:
                args[1] = "createChildFile";
                break;
            default:
                args[1] = "com/privavik/codetogether/idetoide/filesystem/SessionFileSystem";
        }

        // For example index 5 gives "Argument for @NotNull parameter 'newParent' of
        // ….SessionFileSystem.moveFile must not be null".
        switch (index) {
            case 1:
                args[2] = "findFileByPathCached";
                break;
            case 2:
                args[2] = "refreshAndFindFileByPath";
                break;
            case 3:
                args[2] = "deleteFile";
                break;
            case 4:
            case 5:
                args[2] = "moveFile";
                break;
            case 6:
            case 7:
                args[2] = "renameFile";
                break;
            case 8:
            case 9:
            case 10:
                args[2] = "copyFile";
                break;
            case 11:
            case 14:
            case 17:
                break;
            case 12:
            case 13:
                args[2] = "createChildDirectory";
                break;
            case 15:
            case 16:
                args[2] = "createChildFile";
                break;
            case 18:
                args[2] = "addVirtualFileListener";
                break;
            case 19:
                args[2] = "removeVirtualFileListener";
                break;
            case 20:
                args[2] = "fireContentsChanged";
                break;
            case 21:
                args[2] = "processEvent";
                break;
            default:
                args[2] = "findFileByPath";
        }

        String message = String.format(format, args);
        RuntimeException exception;
        switch (index) {
            case 11:
            case 14:
            case 17:
                exception = new IllegalStateException(message);
                break;
            default:
                exception = new IllegalArgumentException(message);
        }

        throw exception;
    }
}
