package com.privavik.codetogether.util;

import com.intellij.ProjectTopics;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.ModuleListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootEvent;
import com.intellij.openapi.roots.ModuleRootListener;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Function;
import com.intellij.util.messages.MessageBusConnection;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Decides which files participants never see: files and folders whose names the host ignores
 * (its "ignored files and folders" list, e.g. .git, __pycache__, *.pyc), everything inside such a
 * folder, and everything the project excludes from its content (excluded folders). Files outside
 * every content root, such as files opened from elsewhere, are judged by their own name only.
 *
 * The project's content roots and the answers for folders are cached until the modules or their
 * roots change. dispose() drops the caches and stops listening; a later question starts again.
 */
public class IgnoreController {

	/**
	 * Bounds the folder cache; it is emptied when it grows past this.
	 */
	private static final int MAX_CACHED_FOLDERS = 20000;

	private final Project project;

	/**
	 * Whether a folder's own name or the name of a folder above it (up to its content root) is
	 * ignored, by folder path.
	 */
	private final Map<String, Boolean> ignoredFolders = new ConcurrentHashMap<>();

	private volatile List<VirtualFile> contentRoots;

	private volatile MessageBusConnection busConnection;

	public IgnoreController(Project project) {
		this.project = project;
	}

	/**
	 * @return true if participants must not see the file
	 */
	public boolean isIgnored(VirtualFile file) {
		if (file == null || project.isDisposed()) {
			// For a null file or a disposed project, nothing is hidden.
			return false;
		}
		// Subscription happens on first use. After dispose(), the next call subscribes again.
		listen();

		VirtualFile root = findContentRoot(file);
		if (root == null) {
			// Outside every content root only the file's own name counts; its folders are not
			// checked.
			return FileTypeManager.getInstance().isFileIgnored(file);
		}
		if (root.equals(file)) {
			// A content root itself is never hidden, even if its name is on the ignore list.
			return false;
		}

		// Outside the content but under a content root means excluded, by the folder itself or
		// by one above it.
		if (!ProjectFileIndex.getInstance(project).isInContent(file)) {
			return true;
		}

		// The name walk comes last, because the index check above already covers excluded folders
		// without walking parents.
		return isNameIgnored(file, root);
	}

	public void dispose() {
		synchronized (this) {
			if (busConnection != null) {
				busConnection.disconnect();
				busConnection = null;
			}
		}
		// The caches are emptied after disconnecting. isIgnored keeps working afterwards and
		// reconnects.
		invalidate();
	}

	/**
	 * @return true if the file's name or the name of a folder between it and the root is ignored
	 */
	private boolean isNameIgnored(@NotNull VirtualFile file, @NotNull VirtualFile root) {
		if (file.equals(root)) {
			return false;
		}
		if (FileTypeManager.getInstance().isFileIgnored(file)) {
			return true;
		}

		VirtualFile parent = file.getParent();
		// The walk stops at the content root, so folders above the root never count.
		if (parent == null || parent.equals(root)) {
			return false;
		}

		String path = parent.getPath();
		Boolean cached = ignoredFolders.get(path);
		if (cached == null) {
			// The recursion caches every ancestor up to the root, so siblings reuse the answer.
			cached = isNameIgnored(parent, root);
			// The whole map is dropped rather than single entries. Concurrent puts can push the
			// size briefly past the bound.
			if (ignoredFolders.size() >= MAX_CACHED_FOLDERS) {
				ignoredFolders.clear();
			}
			ignoredFolders.put(path, cached);
		}
		return cached;
	}

	/**
	 * @return the innermost content root holding the file, or null if it is in none
	 */
	private VirtualFile findContentRoot(@NotNull VirtualFile file) {
		List<VirtualFile> roots = contentRoots;
		// The list is null after invalidate(), so the next call reloads it. Two threads may both
		// load it, and either list serves.
		if (roots == null) {
			roots = Arrays.asList(ProjectRootManager.getInstance(project).getContentRoots());
			contentRoots = roots;
		}

		VirtualFile match = null;
		for (VirtualFile root : roots) {
			// A root strictly inside the current match replaces it, so nested content roots win
			// over outer ones.
			if (VfsUtilCore.isAncestor(root, file, false)
					&& (match == null || VfsUtilCore.isAncestor(match, root, true))) {
				match = root;
			}
		}
		return match;
	}

	/**
	 * Starts listening for module and root changes, which make the caches stale.
	 */
	private void listen() {
		// This is an unsynchronized fast path; the field is volatile, so a published connection is
		// seen.
		if (busConnection != null) {
			return;
		}
		synchronized (this) {
			if (busConnection != null) {
				return;
			}
			// The connection has no parent disposable; it lives until dispose() disconnects it.
			MessageBusConnection connection = project.getMessageBus().connect();
			connection.subscribe(ProjectTopics.PROJECT_ROOTS, new ModuleRootListener() {
				@Override
				public void rootsChanged(@NotNull ModuleRootEvent event) {
					invalidate();
				}
			});
			connection.subscribe(ProjectTopics.MODULES, new ModuleListener() {
				@Override
				public void moduleAdded(@NotNull Project project, @NotNull Module module) {
					invalidate();
				}

				@Override
				public void moduleRemoved(@NotNull Project project, @NotNull Module module) {
					invalidate();
				}

				@Override
				public void modulesRenamed(@NotNull Project project, @NotNull List<? extends Module> modules,
						@NotNull Function<? super Module, String> oldNameProvider) {
					invalidate();
				}
			});
			// It is assigned only after both subscriptions, so the fast path never skips a
			// half-built connection.
			busConnection = connection;
		}
	}

	private void invalidate() {
		contentRoots = null;
		// Both caches are dropped together, because a root change can move folders in or out of
		// the content.
		ignoredFolders.clear();
	}
}
