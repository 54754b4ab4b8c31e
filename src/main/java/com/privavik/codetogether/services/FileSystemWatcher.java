package com.privavik.codetogether.services;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.IFileSystemWatcher;
import com.privavik.codetogether.apis.IFileSystemWatcherEvents;
import com.privavik.codetogether.apis.structs.DidFilesChangedParams;
import com.privavik.codetogether.apis.structs.FileChange;
import com.privavik.codetogether.apis.structs.FileWatchOptions;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.GlobToRegex;
import com.intellij.ProjectTopics;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.ModuleListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootEvent;
import com.intellij.openapi.roots.ModuleRootListener;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.util.Function;
import com.intellij.util.messages.MessageBusConnection;

import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.NotNull;

/**
 * Tells participants about files that change on the host: files created, changed, deleted,
 * moved or renamed through the file system, and modules or module roots that come, go or are
 * renamed (which also keeps the session's module mapping up to date). Changes go out in short
 * batches as filesChanged, and only those that some watch covers: a watch is a URI (a folder and
 * everything below it) with globs, relative to it, of paths not to report. Files the session
 * ignores are never reported.
 */
public class FileSystemWatcher implements IFileSystemWatcher {

	/**
	 * Changes arriving within this many milliseconds of the first one go out together.
	 */
	private static final int SEND_DELAY = 100;

	/**
	 * A watched folder, kept both as its URI and as its decoded path. Its exclusion patterns are
	 * matched against paths relative to that folder.
	 */
	private static final class Watch {
		final String uri;
		final String path;
		final List<Pattern> ignored;

		Watch(String uri, List<Pattern> ignored) {
			this.uri = uri;
			this.path = decodedPath(uri);
			this.ignored = ignored;
		}

		/**
		 * The watched path itself is always covered. Paths below it are covered unless an
		 * exclusion matches, and paths above it only for deletions. Example: watching "/uuid/src",
		 * the change "/uuid/src/a/b.txt" is tested as "a/b.txt", and deleting "/uuid" is covered.
		 */
		boolean covers(FileChange change) {
			String changePath = decodedPath(change.uri);
			if (changePath.equals(path)) {
				return true;
			}
			// The '/' keeps "/uuid/srcx" from being taken as a path below "/uuid/src".
			if (changePath.startsWith(path + '/')) {
				String relative = changePath.substring(path.length() + 1);
				return ignored.stream().noneMatch(pattern -> pattern.matcher(relative).matches());
			}
			// Deleting a folder above the watched one deletes the watched one too.
			return change.type == FileChange.DELETED && path.startsWith(changePath + '/');
		}
	}

	/**
	 * Listener threads read this map in fire while watchFileChanges and unwatchFileChanges change
	 * it.
	 */
	private final Map<Integer, Watch> watches = new ConcurrentHashMap<>();
	/**
	 * Ids start at 1 and only grow, so an id is never reused within this watcher.
	 */
	private final AtomicInteger lastWatchId = new AtomicInteger();

	/**
	 * Changes waiting for the next batch, and the last type queued per URI (to drop repeats).
	 */
	private final List<FileChange> pending = new ArrayList<>();
	/**
	 * This map and sendScheduled are guarded by the lock on pending, together with the list.
	 */
	private final Map<String, Integer> pendingTypes = new HashMap<>();
	/**
	 * This is true from the first queued change until send takes the batch, so at most one send is
	 * scheduled at a time.
	 */
	private boolean sendScheduled;

	private final DeferredTask sender = new DeferredTask() {
		@Override
		protected void run() {
			send();
		}
	};

	/**
	 * URIs of files about to be deleted, moved or renamed, taken while they still resolve.
	 */
	private final Map<VirtualFile, String> urisBeforeChange = new ConcurrentHashMap<>();

	/**
	 * Deletions, moves and renames are reported from URIs taken in the before-events. After the
	 * change, toURI resolves the new place or nothing at all.
	 */
	private final VirtualFileListener fileListener = new VirtualFileListener() {
		@Override
		public void contentsChanged(@NotNull VirtualFileEvent event) {
			if (!event.getFile().isDirectory()) {
				fileChanged(event.getFile(), FileChange.UPDATED);
			}
		}

		@Override
		public void fileCreated(@NotNull VirtualFileEvent event) {
			fileChanged(event.getFile(), FileChange.ADDED);
		}

		@Override
		public void beforeFileDeletion(@NotNull VirtualFileEvent event) {
			rememberUri(event.getFile());
		}

		@Override
		public void fileDeleted(@NotNull VirtualFileEvent event) {
			// A deletion is reported only if beforeFileDeletion could take a URI. Ignored files
			// never have one.
			String uri = urisBeforeChange.remove(event.getFile());
			if (uri != null) {
				fire(change(FileChange.DELETED, uri));
			}
		}

		@Override
		public void beforeFileMovement(@NotNull VirtualFileMoveEvent event) {
			rememberUri(event.getFile());
		}

		@Override
		public void fileMoved(@NotNull VirtualFileMoveEvent event) {
			relocated(event.getFile());
		}

		@Override
		public void beforePropertyChange(@NotNull VirtualFilePropertyEvent event) {
			// Only a name change moves a file. Other property changes are not reported.
			if (VirtualFile.PROP_NAME.equals(event.getPropertyName())) {
				rememberUri(event.getFile());
			}
		}

		@Override
		public void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
			if (VirtualFile.PROP_NAME.equals(event.getPropertyName())) {
				relocated(event.getFile());
			}
		}
	};

	private final ModuleListener moduleListener = new ModuleListener() {
		@Override
		public void moduleAdded(@NotNull Project project, @NotNull Module module) {
			if (isSessionProject(project)) {
				session.modules.addModule(module).ifPresent(change -> fire(change));
			}
		}

		@Override
		public void moduleRemoved(@NotNull Project project, @NotNull Module module) {
			if (isSessionProject(project)) {
				session.modules.removeModule(module.getName()).ifPresent(change -> fire(change));
			}
		}

		@Override
		public void modulesRenamed(@NotNull Project project, @NotNull List<? extends Module> modules,
				@NotNull Function<? super Module, String> oldNameProvider) {
			if (isSessionProject(project)) {
				session.modules.renameModules(modules).ifPresent(changes -> fire(changes));
			}
		}
	};

	private final ModuleRootListener rootListener = new ModuleRootListener() {
		@Override
		public void rootsChanged(@NotNull ModuleRootEvent event) {
			// Subscribed on the session project's bus, so every event is about that project.
			reloadRoots();
		}
	};

	/**
	 * Each module's roots as last seen (content URLs, excluded folders and patterns), by module
	 * name; root change events often leave them as they are.
	 */
	private Map<String, List<String>> rootsSnapshot;

	private IBackendConnection connection;
	private Session session;
	private MessageBusConnection busConnection;

	@Override
	public void init(IBackendConnection connection) {
		this.connection = connection;
		// The session has to exist here: the subscriptions and the snapshot below use its project.
		this.session = SessionManager.getInstance().getFor(connection);

		LocalFileSystem.getInstance().addVirtualFileListener(fileListener);
		busConnection = session.project.getMessageBus().connect();
		busConnection.subscribe(ProjectTopics.MODULES, moduleListener);
		busConnection.subscribe(ProjectTopics.PROJECT_ROOTS, rootListener);
		// The snapshot is taken after subscribing, so the first roots event compares against the
		// state at init.
		rootsSnapshot = snapshotRoots();
	}

	@Override
	public void dispose() {
		// The listeners are removed first so no new changes arrive. The pending batch is then
		// dropped, and a send that is already running finds no connection.
		LocalFileSystem.getInstance().removeVirtualFileListener(fileListener);
		if (busConnection != null) {
			busConnection.disconnect();
			busConnection = null;
		}
		sender.cancel();
		synchronized (pending) {
			pending.clear();
			pendingTypes.clear();
			sendScheduled = false;
		}
		watches.clear();
		urisBeforeChange.clear();
		connection = null;
	}

	@Override
	public int watchFileChanges(String uri, FileWatchOptions options) throws FileNotFoundException {
		if (uri == null) {
			throw new FileNotFoundException("No URI to watch");
		}
		// A trailing slash is dropped, so "…/src/" and "…/src" watch the same folder.
		String watched = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
		String root = session.modules.rootUri;
		if (!watched.equals(root)) {
			// The session root is always accepted. Any other URI must lie below the root and be a
			// file the session knows.
			if (!watched.startsWith(root + '/') || !session.modules.findFile(watched).isPresent()) {
				throw new FileNotFoundException(uri + " could not be found");
			}
		}

		List<Pattern> ignored = new ArrayList<>();
		if (options != null && options.ignored != null) {
			for (String glob : options.ignored) {
				// Blank globs are skipped. An unreadable glob is logged and skipped, and the watch
				// is still created without it.
				if (glob == null || glob.trim().isEmpty()) {
					continue;
				}
				try {
					ignored.add(GlobToRegex.toRegexPattern(glob.trim(), true));
				} catch (PatternSyntaxException e) {
					CodeTogetherCore.log("Ignoring the unreadable watch exclusion " + glob);
				}
			}
		}

		int id = lastWatchId.incrementAndGet();
		// The list is read from listener threads and is never changed after this point.
		watches.put(id, new Watch(watched, Collections.unmodifiableList(ignored)));
		return id;
	}

	@Override
	public void unwatchFileChanges(int watchId) {
		watches.remove(watchId);
	}

	private boolean isSessionProject(Project project) {
		return session != null && session.project.equals(project);
	}

	/**
	 * Reloads the module roots when the roots of a module the session maps have changed (added
	 * and removed modules come as module events). A root reported as deleted that still resolves
	 * afterwards was only rebuilt, and is left out.
	 */
	private synchronized void reloadRoots() {
		// Synchronized so that swapping the snapshot and reloading happen for one event at a time.
		Map<String, List<String>> before = rootsSnapshot;
		Map<String, List<String>> now = snapshotRoots();
		rootsSnapshot = now;
		// The first call always reloads. After that, a reload happens only when a module present
		// both before and now has different roots. Modules that were only added or removed are
		// left to the module events.
		if (before != null && before.entrySet().stream()
				.noneMatch(entry -> now.containsKey(entry.getKey()) && !now.get(entry.getKey()).equals(entry.getValue()))) {
			return;
		}

		List<FileChange> changes = session.modules.reloadRoots();
		// A deletion whose URI still maps afterwards is dropped, because that root was only
		// rebuilt.
		fire(changes.stream()
				.filter(change -> change.type != FileChange.DELETED || !isMapped(change.uri))
				.toArray(FileChange[]::new));
	}

	private Map<String, List<String>> snapshotRoots() {
		Map<String, List<String>> snapshot = new HashMap<>();
		for (Module module : ModuleManager.getInstance(session.project).getModules()) {
			List<String> roots = new ArrayList<>();
			for (ContentEntry entry : ModuleRootManager.getInstance(module).getContentEntries()) {
				roots.add(entry.getUrl());
				for (VirtualFile excluded : entry.getExcludeFolderFiles()) {
					// The "-" and "!" prefixes keep excluded folders and patterns from comparing
					// equal to a content URL.
					roots.add("-" + excluded.getUrl());
				}
				for (String pattern : entry.getExcludePatterns()) {
					roots.add("!" + pattern);
				}
			}
			snapshot.put(module.getName(), roots);
		}
		return snapshot;
	}

	/**
	 * @return true if the URI is a module or a file of the session's modules
	 */
	private boolean isMapped(String uri) {
		return Arrays.stream(session.modules.getModuleMappings()).anyMatch(mapping -> mapping.getModuleUri().equals(uri))
				|| session.modules.findFile(uri).isPresent();
	}

	private void fileChanged(VirtualFile file, int type) {
		String uri = toURI(file);
		if (uri != null) {
			fire(change(type, uri));
		}
	}

	/**
	 * A moved or renamed file is gone from its old URI and new at its new one.
	 */
	private void relocated(VirtualFile file) {
		String oldUri = urisBeforeChange.remove(file);
		String newUri = toURI(file);
		// If the URI is unchanged, nothing is reported. If only one side resolves, only the
		// DELETED or only the ADDED change is sent.
		if (oldUri != null && oldUri.equals(newUri)) {
			return;
		}
		if (oldUri != null) {
			fire(change(FileChange.DELETED, oldUri));
		}
		if (newUri != null) {
			fire(change(FileChange.ADDED, newUri));
		}
	}

	private void rememberUri(VirtualFile file) {
		String uri = toURI(file);
		if (uri != null) {
			urisBeforeChange.put(file, uri);
		} else {
			// The stale entry is removed so that a later after-event cannot report an old URI.
			urisBeforeChange.remove(file);
		}
	}

	/**
	 * @return the file's URI in the session, or null for files the session does not show
	 */
	private String toURI(VirtualFile file) {
		Session current = session;
		if (current == null || file == null || current.ignoreController.isIgnored(file)) {
			return null;
		}
		try {
			return current.modules.toURI(file);
		} catch (RuntimeException e) {
			CodeTogetherCore.log(e);
			return null;
		}
	}

	/**
	 * Changes no watch covers are dropped, and so is a change whose type equals the last type
	 * queued for its URI in this batch. Alternating types are all kept: ADDED, DELETED, ADDED
	 * gives three entries.
	 */
	private void fire(FileChange... changes) {
		boolean schedule = false;
		synchronized (pending) {
			for (FileChange change : changes) {
				if (change == null || change.uri == null || !isWatched(change)) {
					continue;
				}
				// The type is recorded even when the change is dropped, so the next comparison is
				// against the latest type.
				Integer last = pendingTypes.put(change.uri, change.type);
				if (last != null && last == change.type) {
					continue;
				}
				pending.add(change);
			}
			if (!pending.isEmpty() && !sendScheduled) {
				sendScheduled = true;
				schedule = true;
			}
		}
		// Scheduling happens outside the lock.
		if (schedule) {
			sender.schedule(SEND_DELAY);
		}
	}

	private boolean isWatched(FileChange change) {
		return watches.values().stream().anyMatch(watch -> watch.covers(change));
	}

	private void send() {
		FileChange[] changes;
		synchronized (pending) {
			// The batch is taken and cleared under the lock, so changes that arrive during sending
			// go into the next batch.
			changes = pending.toArray(new FileChange[0]);
			pending.clear();
			pendingTypes.clear();
			sendScheduled = false;
		}

		IBackendConnection current = connection;
		// After dispose the connection is null, and the batch is dropped.
		if (changes.length == 0 || current == null) {
			return;
		}
		current.getService(IFileSystemWatcherEvents.class).thenAccept(emitter -> {
			DidFilesChangedParams params = new DidFilesChangedParams();
			params.changes = changes;
			emitter.filesChanged(params);
		});
	}

	private static FileChange change(int type, String uri) {
		FileChange change = new FileChange();
		change.type = type;
		change.uri = uri;
		return change;
	}

	/**
	 * The decoded path of a session URI ("file:///uuid/a%20b" gives "/uuid/a b"), or the URI
	 * itself when it cannot be read.
	 */
	private static String decodedPath(String uri) {
		try {
			String path = new URI(uri).getPath();
			if (path != null) {
				// The trailing slash is removed, but "/" is left as it is. Opaque URIs have no
				// path and fall through to the URI itself.
				return path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
			}
		} catch (Exception e) {
			// not a URI: compared as it is
		}
		return uri;
	}
}
