// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.vfs;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.impl.BulkVirtualFileListenerAdapter;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.intellij.util.LocalTimeCounter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

/**
 * The "file" file system over the real disk. Each path has one VirtualFile instance while it is
 * valid. Changes made through the VFS (content, create, delete, move, rename, copy) are applied to
 * the disk and sent as VFS events: to the application's VFS_CHANGES topic and to the listeners
 * added here. Changes made on disk by others are found by refresh(), which sends events for
 * changed content and for created/deleted children of directories already listed.
 */
public class LocalFileSystem extends VirtualFileSystem {
	public static final String PROTOCOL = "file";

	private static final LocalFileSystem INSTANCE = new LocalFileSystem();

	private final Map<String, LocalFile> files = new ConcurrentHashMap<>();
	private final Map<VirtualFileListener, BulkVirtualFileListenerAdapter> listeners = new ConcurrentHashMap<>();

	protected LocalFileSystem() {
	}

	public static LocalFileSystem getInstance() {
		return INSTANCE;
	}

	@Override
	public String getProtocol() {
		return PROTOCOL;
	}

	/** The file at this absolute path, or null when nothing exists there. */
	@Override
	public VirtualFile findFileByPath(String path) {
		String key = normalize(path);
		if (key == null || !Files.exists(Paths.get(key))) {
			return null;
		}
		return files.compute(key, (k, old) -> old != null && old.valid ? old : new LocalFile(k));
	}

	public VirtualFile findFileByIoFile(File file) {
		return findFileByPath(file.getAbsolutePath());
	}

	public VirtualFile refreshAndFindFileByIoFile(File file) {
		return refreshAndFindFileByPath(file.getAbsolutePath());
	}

	/**
	 * Unlike the platform, which refreshes toward the path and sends create events for files new
	 * to the VFS, this refreshes only a file already looked up and then checks the disk, so a new
	 * path comes back with no event.
	 */
	@Override
	public VirtualFile refreshAndFindFileByPath(String path) {
		String key = normalize(path);
		if (key == null) {
			return null;
		}
		LocalFile known = files.get(key);
		if (known != null) {
			known.refresh(false, false);
		}
		return findFileByPath(key);
	}

	/** Refreshes every file of this file system that has been looked up so far. */
	@Override
	public void refresh(boolean asynchronous) {
		// The platform instead refreshes from the file system roots down.
		List<LocalFile> all = new ArrayList<>(files.values());
		all.sort(Comparator.comparing(f -> f.path));
		List<Change> changes = new ArrayList<>();
		for (LocalFile file : all) {
			file.collectChanges(false, changes);
		}
		deliver(changes, asynchronous, null);
	}

	@Override
	public void addVirtualFileListener(VirtualFileListener listener) {
		listeners.put(listener, new BulkVirtualFileListenerAdapter(listener, this));
	}

	@Override
	public void removeVirtualFileListener(VirtualFileListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The platform requires a write action for this and the other VFS changes below; this stub
	 * checks for none and runs them on any thread.
	 */
	@Override
	public void deleteFile(Object requestor, VirtualFile file) throws IOException {
		LocalFile local = own(file);
		processEvent(new VFileDeleteEvent(requestor, local, false), () -> {
			Path root = local.nio();
			if (Files.exists(root)) {
				try (Stream<Path> walk = Files.walk(root)) {
					List<Path> paths = new ArrayList<>();
					walk.forEach(paths::add);
					Collections.reverse(paths);
					for (Path p : paths) {
						Files.delete(p);
					}
				}
			}
			invalidate(local);
		});
	}

	@Override
	public void moveFile(Object requestor, VirtualFile file, VirtualFile newParent) throws IOException {
		LocalFile local = own(file);
		LocalFile parent = own(newParent);
		String target = parent.path + "/" + local.getName();
		if (Files.exists(Paths.get(target))) {
			throw new IOException("Target already exists: " + target);
		}
		processEvent(new VFileMoveEvent(requestor, local, parent), () -> {
			Files.move(local.nio(), Paths.get(target));
			rekey(local, target);
		});
	}

	@Override
	public void renameFile(Object requestor, VirtualFile file, String newName) throws IOException {
		LocalFile local = own(file);
		String oldName = local.getName();
		if (oldName.equals(newName)) {
			return;
		}
		String target = parentPath(local.path) + "/" + newName;
		if (Files.exists(Paths.get(target))) {
			throw new IOException("Target already exists: " + target);
		}
		processEvent(new VFilePropertyChangeEvent(requestor, local, VirtualFile.PROP_NAME, oldName, newName, false),
				() -> {
					Files.move(local.nio(), Paths.get(target));
					rekey(local, target);
				});
	}

	@Override
	public VirtualFile createChildFile(Object requestor, VirtualFile parent, String file) throws IOException {
		return create(requestor, parent, file, false);
	}

	@Override
	public VirtualFile createChildDirectory(Object requestor, VirtualFile parent, String dir) throws IOException {
		return create(requestor, parent, dir, true);
	}

	private VirtualFile create(Object requestor, VirtualFile parent, String name, boolean directory) throws IOException {
		LocalFile dir = own(parent);
		Path target = dir.nio().resolve(name);
		if (Files.exists(target)) {
			throw new FileAlreadyExistsException(target.toString());
		}
		processEvent(new VFileCreateEvent(requestor, dir, name, directory, null, null, false, false), () -> {
			if (directory) {
				Files.createDirectory(target);
			} else {
				Files.createFile(target);
			}
			dir.childAdded(name);
		});
		VirtualFile created = findFileByPath(target.toString());
		if (created == null) {
			throw new IOException("Could not create " + target);
		}
		return created;
	}

	@Override
	public VirtualFile copyFile(Object requestor, VirtualFile file, VirtualFile newParent, String copyName)
			throws IOException {
		LocalFile local = own(file);
		LocalFile dir = own(newParent);
		Path target = dir.nio().resolve(copyName);
		if (Files.exists(target)) {
			throw new FileAlreadyExistsException(target.toString());
		}
		processEvent(new VFileCopyEvent(requestor, local, dir, copyName), () -> {
			Path source = local.nio();
			try (Stream<Path> walk = Files.walk(source)) {
				for (Path p : (Iterable<Path>) walk::iterator) {
					Files.copy(p, target.resolve(source.relativize(p).toString()), StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
			dir.childAdded(copyName);
		});
		VirtualFile created = findFileByPath(target.toString());
		if (created == null) {
			throw new IOException("Could not copy to " + target);
		}
		return created;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	// ---- events ----

	private interface IoRunnable {
		void run() throws IOException;
	}

	/** Sends before, applies the change, sends after; all on the calling thread. */
	private void processEvent(VFileEvent event, IoRunnable operation) throws IOException {
		List<VFileEvent> events = Collections.singletonList(event);
		BulkFileListener bus = busPublisher();
		for (BulkVirtualFileListenerAdapter adapter : listeners.values()) {
			adapter.before(events);
		}
		if (bus != null) {
			bus.before(events);
		}
		operation.run();
		if (bus != null) {
			bus.after(events);
		}
		for (BulkVirtualFileListenerAdapter adapter : listeners.values()) {
			adapter.after(events);
		}
	}

	private static BulkFileListener busPublisher() {
		Application app = ApplicationManager.getApplication();
		return app == null ? null : app.getMessageBus().syncPublisher(VirtualFileManager.VFS_CHANGES);
	}

	/** A change found by refresh: its event and the update of the VFS's own state. */
	private static final class Change {
		final VFileEvent event;
		final Runnable apply;

		Change(VFileEvent event, Runnable apply) {
			this.event = event;
			this.apply = apply;
		}
	}

	/**
	 * Sends the changes found by a refresh under a write action on the Swing thread: at once when
	 * called there, otherwise later (asynchronous) or waiting for it (synchronous).
	 */
	private void deliver(List<Change> changes, boolean asynchronous, Runnable postRunnable) {
		Runnable work = () -> {
			for (Change change : changes) {
				try {
					processEvent(change.event, change.apply::run);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
			if (postRunnable != null) {
				postRunnable.run();
			}
		};
		if (changes.isEmpty()) {
			if (postRunnable != null) {
				if (asynchronous && !SwingUtilities.isEventDispatchThread()) {
					SwingUtilities.invokeLater(postRunnable);
				} else {
					postRunnable.run();
				}
			}
			return;
		}
		// With no application, refresh changes are applied without the write action the platform
		// always takes for them.
		Application app = ApplicationManager.getApplication();
		Runnable write = app == null ? work : () -> app.runWriteAction(work);
		if (SwingUtilities.isEventDispatchThread()) {
			write.run();
		} else if (asynchronous) {
			SwingUtilities.invokeLater(write);
		} else {
			try {
				SwingUtilities.invokeAndWait(write);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw new IllegalStateException(e.getCause());
			}
		}
	}

	// ---- bookkeeping ----

	private LocalFile own(VirtualFile file) throws IOException {
		if (!(file instanceof LocalFile) || ((LocalFile) file).getFileSystem() != this) {
			throw new IOException("Not a local file: " + file);
		}
		if (!file.isValid()) {
			throw new IOException("File is no longer valid: " + file);
		}
		return (LocalFile) file;
	}

	private void invalidate(LocalFile root) {
		String prefix = root.path.endsWith("/") ? root.path : root.path + "/";
		for (LocalFile f : new ArrayList<>(files.values())) {
			if (f == root || f.path.startsWith(prefix)) {
				f.valid = false;
				files.remove(f.path, f);
			}
		}
		LocalFile parent = files.get(parentPath(root.path));
		if (parent != null) {
			parent.childRemoved(root.getName());
		}
	}

	/** Moves the cache entries of root and its descendants to the new path. */
	private void rekey(LocalFile root, String newPath) {
		String oldPath = root.path;
		LocalFile oldParent = files.get(parentPath(oldPath));
		if (oldParent != null) {
			oldParent.childRemoved(root.getName());
		}
		String prefix = oldPath + "/";
		for (LocalFile f : new ArrayList<>(files.values())) {
			if (f == root || f.path.startsWith(prefix)) {
				files.remove(f.path, f);
				f.path = newPath + f.path.substring(oldPath.length());
				files.put(f.path, f);
			}
		}
		LocalFile newParent = files.get(parentPath(newPath));
		if (newParent != null) {
			newParent.childAdded(root.getName());
		}
	}

	private static String normalize(String path) {
		if (path == null || path.isEmpty()) {
			return null;
		}
		try {
			String p = Paths.get(path.replace('\\', '/')).toAbsolutePath().normalize().toString().replace('\\', '/');
			return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String parentPath(String path) {
		int slash = path.lastIndexOf('/');
		if (slash < 0 || path.equals("/")) {
			return null;
		}
		return slash == 0 ? "/" : path.substring(0, slash);
	}

	/** A real file or directory on disk. */
	private final class LocalFile extends VirtualFile {
		volatile String path;
		volatile boolean valid = true;
		volatile long modificationStamp = LocalTimeCounter.currentTime();
		volatile long knownTimeStamp;
		volatile long knownLength;
		/** Names of the children last listed, or null while the directory was never listed. */
		volatile Set<String> knownChildren;

		LocalFile(String path) {
			this.path = path;
			Path p = nio();
			knownTimeStamp = lastModified(p);
			knownLength = size(p);
		}

		Path nio() {
			return Paths.get(path);
		}

		@Override
		public String getName() {
			if (path.equals("/")) {
				return "";
			}
			return path.substring(path.lastIndexOf('/') + 1);
		}

		@Override
		public VirtualFileSystem getFileSystem() {
			return LocalFileSystem.this;
		}

		@Override
		public String getPath() {
			return path;
		}

		@Override
		public boolean isWritable() {
			return Files.isWritable(nio());
		}

		@Override
		public boolean isDirectory() {
			return Files.isDirectory(nio());
		}

		@Override
		public boolean isValid() {
			return valid;
		}

		@Override
		public VirtualFile getParent() {
			String parent = parentPath(path);
			return parent == null ? null : findFileByPath(parent);
		}

		/**
		 * Unlike the platform, which returns cached children until a refresh, this lists the disk
		 * on each call, so files others created show up with no refresh or create event; the
		 * listing also replaces knownChildren, the set refresh compares against.
		 */
		@Override
		public VirtualFile[] getChildren() {
			if (!valid || !isDirectory()) {
				return new VirtualFile[0];
			}
			String[] names = nio().toFile().list();
			if (names == null) {
				return new VirtualFile[0];
			}
			Arrays.sort(names);
			knownChildren = Collections.synchronizedSet(new HashSet<>(Arrays.asList(names)));
			List<VirtualFile> children = new ArrayList<>(names.length);
			for (String name : names) {
				VirtualFile child = findFileByPath(path.equals("/") ? "/" + name : path + "/" + name);
				if (child != null) {
					children.add(child);
				}
			}
			return children.toArray(new VirtualFile[0]);
		}

		@Override
		public VirtualFile findChild(String name) {
			if (!valid || name.isEmpty() || name.contains("/") || name.equals(".") || name.equals("..")) {
				return null;
			}
			return findFileByPath(path.equals("/") ? "/" + name : path + "/" + name);
		}

		void childAdded(String name) {
			Set<String> known = knownChildren;
			if (known != null) {
				known.add(name);
			}
		}

		void childRemoved(String name) {
			Set<String> known = knownChildren;
			if (known != null) {
				known.remove(name);
			}
		}

		/** Writes to disk when closed, sending a content change event around the write. */
		@Override
		public OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp)
				throws IOException {
			if (!valid) {
				throw new IOException("File is no longer valid: " + path);
			}
			return new ByteArrayOutputStream() {
				private boolean closed;

				@Override
				public void close() throws IOException {
					if (closed) {
						return;
					}
					closed = true;
					long stamp = newModificationStamp >= 0 ? newModificationStamp : LocalTimeCounter.currentTime();
					byte[] bytes = toByteArray();
					processEvent(new VFileContentChangeEvent(requestor, LocalFile.this, modificationStamp, stamp, false),
							() -> {
								Path p = nio();
								Files.write(p, bytes);
								if (newTimeStamp > 0) {
									Files.setLastModifiedTime(p, FileTime.fromMillis(newTimeStamp));
								}
								modificationStamp = stamp;
								knownTimeStamp = lastModified(p);
								knownLength = LocalFileSystem.size(p);
							});
				}
			};
		}

		@Override
		public byte[] contentsToByteArray() throws IOException {
			return Files.readAllBytes(nio());
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return Files.newInputStream(nio());
		}

		/**
		 * This stub reads the time stamp from disk on each call, as getLength and isDirectory do,
		 * where the platform's VirtualFile returns values cached until a refresh records the
		 * change.
		 */
		@Override
		public long getTimeStamp() {
			return lastModified(nio());
		}

		@Override
		public long getLength() {
			return size(nio());
		}

		@Override
		public long getModificationStamp() {
			return modificationStamp;
		}

		@Override
		public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {
			List<Change> changes = new ArrayList<>();
			collectChanges(recursive, changes);
			deliver(changes, asynchronous, postRunnable);
		}

		/** Compares the disk with what the VFS knows and records a change for each difference. */
		void collectChanges(boolean recursive, List<Change> changes) {
			if (!valid) {
				return;
			}
			Path p = nio();
			if (!Files.exists(p)) {
				changes.add(new Change(new VFileDeleteEvent(null, this, true), () -> invalidate(this)));
				return;
			}
			if (!Files.isDirectory(p)) {
				long time = lastModified(p);
				long length = size(p);
				if (time != knownTimeStamp || length != knownLength) {
					long stamp = LocalTimeCounter.currentTime();
					changes.add(new Change(new VFileContentChangeEvent(null, this, modificationStamp, stamp, true), () -> {
						modificationStamp = stamp;
						knownTimeStamp = time;
						knownLength = length;
					}));
				}
				return;
			}
			Set<String> known = knownChildren;
			if (known != null) {
				String[] names = p.toFile().list();
				Set<String> now = new HashSet<>(names == null ? Collections.emptyList() : Arrays.asList(names));
				List<String> added = new ArrayList<>(now);
				added.removeAll(known);
				Collections.sort(added);
				for (String name : added) {
					boolean dir = Files.isDirectory(p.resolve(name));
					changes.add(new Change(new VFileCreateEvent(null, this, name, dir, null, null, true, false),
							() -> childAdded(name)));
				}
				List<String> removed = new ArrayList<>(known);
				removed.removeAll(now);
				Collections.sort(removed);
				for (String name : removed) {
					LocalFile child = files.get(path.equals("/") ? "/" + name : path + "/" + name);
					if (child != null && child.valid) {
						changes.add(new Change(new VFileDeleteEvent(null, child, true), () -> invalidate(child)));
					} else {
						childRemoved(name);
					}
				}
				if (recursive) {
					List<String> kept = new ArrayList<>(known);
					kept.retainAll(now);
					Collections.sort(kept);
					for (String name : kept) {
						LocalFile child = files.get(path.equals("/") ? "/" + name : path + "/" + name);
						if (child != null) {
							child.collectChanges(true, changes);
						}
					}
				}
			}
		}
	}

	private static long lastModified(Path p) {
		try {
			return Files.getLastModifiedTime(p).toMillis();
		} catch (IOException e) {
			return 0;
		}
	}

	private static long size(Path p) {
		try {
			return Files.isDirectory(p) ? 0 : Files.size(p);
		} catch (IOException e) {
			return 0;
		}
	}
}
