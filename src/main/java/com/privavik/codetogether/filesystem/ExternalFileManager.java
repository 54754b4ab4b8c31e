/*
 * Exposes files open in text editors that live outside the shared folders as a synthetic read-only
 * directory tree, and reports each addition or removal to the file-system watcher service. Two
 * maps, file to URI and URI to handle, are kept in step with the FileStat tree under root.
 * tryToHook builds the root lazily on its first successful call and places each file either under
 * the root or, on a name clash, under a numbered subdirectory. tryToUnhook removes the entry and
 * prunes a subdirectory it leaves empty. Each batch of changes is sent asynchronously once the
 * tree and maps are updated.
 */
package com.privavik.codetogether.filesystem;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.IFileSystemWatcherEvents;
import com.privavik.codetogether.apis.structs.DidFilesChangedParams;
import com.privavik.codetogether.apis.structs.FileChange;
import com.privavik.codetogether.apis.structs.FileStat;
import com.privavik.codetogether.ui.IDEClientService;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.vfs.VirtualFile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ExternalFileManager {
	private static final String OTHER_FILES_PROJECT_NAME = "Other Files";
	/**
	 * Keyed by synthetic URI; only file entries are stored here, so directories are found by
	 * walking the tree from root.
	 */
	private final Map<String, ExternalFileHandle> uriToHandleCache;
	private final Map<VirtualFile, String> fileToUriCache;
	private final String sessionId;
	private final IDEClientService clientService;

	/**
	 * Stays null until the first hooked file, so the URI lookups below return false or null until
	 * then.
	 */
	private FileStat root;

	public ExternalFileManager(String sessionId, IDEClientService clientService) {
		this.sessionId = sessionId;
		this.clientService = clientService;
		this.uriToHandleCache = new HashMap<String, ExternalFileHandle>();
		this.fileToUriCache = new HashMap<VirtualFile, String>();
	}

	/** tries to add external file to export. Returns new uri or null. */
	public String tryToHook(FileEditor editor, String[] folders) {
		VirtualFile file = getFile(editor);
		if (file == null || !(editor instanceof TextEditor))
			return null;

		// A file that is already hooked gets its existing URI back and no events are fired.
		String uri = fileToUriCache.get(file);
		if (uri != null)
			return uri;

		// we have the fileEditor, create a new FileStat
		List<FileChange> fileChanges = new ArrayList<>();
		// The folders argument only matters on this first call; its names decide the root's name.
		if (root == null) {
			root = createRootStat(folders);
			// change type 1: created
			fileChanges.add(createFileChange(root.uri, FileChange.ADDED));
		}

		String name = file.getName();
		uri = root.uri + "/" + name;
		int count = 1;
		String parentUri = null;
		// Clash example: the first A.java maps to root/A.java; a second file named A.java finds
		// that taken and gets root/1/A.java; a third checks root/A.java and root/1/A.java before
		// taking root/2/A.java.
		while (uriToHandleCache.get(uri) != null) {
			parentUri = root.uri + "/" + count;
			uri = parentUri + "/" + name;
			count++;
		}
		FileStat parentStat = root;
		if (parentUri != null) {
			// A numbered directory left by an earlier clash is reused; otherwise it is created
			// under root and announced as ADDED before the file.
			parentStat = findDirectoryStat(parentUri, root);
			if (parentStat == null) {
				parentStat = createDirectoryStat(parentUri);
				addChild(root, parentStat);
				fileChanges.add(
						createFileChange(parentUri, FileChange.ADDED));
			}
		}

		FileStat fileStat = new FileStat();
		fileStat.uri = uri;
		fileStat.isDirectory = false;
		editor.getFile();
		// A file that cannot be written is read-only; otherwise read-only follows whether the
		// editor is a viewer.
		if (!file.isWritable()) {
			fileStat.readonly = true;
		} else if (editor instanceof TextEditor) {
			fileStat.readonly = ((TextEditor) editor).getEditor().isViewer();
		}
		fileStat.size = file.getLength();
		fileStat.lastModification = file.getModificationStamp();
		addChild(parentStat, fileStat);
		fileChanges
				.add(createFileChange(uri, FileChange.ADDED));

		ExternalFileHandle handle = new ExternalFileHandle();
		handle.editor = (TextEditor) editor;
		handle.fileStat = fileStat;
		handle.file = file;
		// Both maps are filled before the events go out, so the tree and the maps already agree
		// when listeners are notified.
		fileToUriCache.put(file, uri);
		uriToHandleCache.put(uri, handle);

		fireFileChangeEvents(fileChanges.toArray(new FileChange[0]));
		return uri;
	}

	public void tryToUnhook(VirtualFile file) {
		// The remove doubles as the membership test, so a file that was never hooked changes
		// nothing and fires nothing.
		String uri = fileToUriCache.remove(file);
		if (uri == null) {
			return;
		}

		fileToUriCache.remove(file);
		uriToHandleCache.remove(uri);

		List<FileChange> fileChanges = new ArrayList<>();
		// The DELETED changes collected here cover the file and, when it empties, its numbered
		// parent; the root itself is never removed.
		removeFileStat(uri, root, fileChanges);
		fireFileChangeEvents(fileChanges.toArray(new FileChange[0]));
	}

	public boolean isExternal(VirtualFile file) {
		return fileToUriCache.containsKey(file);
	}

	public boolean isExternal(String uri) {
		if (root == null) {
			return false;
		}
		// first go with the direct check
		if (uriToHandleCache.containsKey(uri)) {
			return true;
		}
		// if that fails, fallback to expensive check
		return uri.equals(root.uri) || uri.startsWith(root.uri + '/');
	}

	public FileStat getRoot() {
		return root;
	}

	public String getUri(VirtualFile file) {
		return fileToUriCache.get(file);
	}

	public FileStat getFileStat(String uri) {
		if (root == null) {
			return null;
		}
		// first go with the direct check
		ExternalFileHandle handle = uriToHandleCache.get(uri);
		if (handle != null)
			return handle.fileStat;

		if (uri.equals(root.uri))
			return root;

		// if that fails, fallback to expensive path search
		if (uri.startsWith(root.uri + '/')) {
			// Only directories are found this way; a file URI is either in the handle map or
			// unknown, in which case null is returned.
			return findDirectoryStat(uri, root);
		}

		return null;
	}

	public VirtualFile getFile(String uri) {
		// Only hooked files resolve; directory URIs, including root, give null.
		ExternalFileHandle handle = uriToHandleCache.get(uri);
		if (handle != null)
			return handle.file;
		return null;
	}

	/**
	 * Returns true once uri has been removed somewhere below currentDir. An ancestor directory is
	 * removed as well after a nested match once it is empty.
	 */
	private boolean removeFileStat(String uri, FileStat currentDir,
			List<FileChange> fileChanges) {
		// Arrays.asList gives a fixed-size view, so removals work on an ArrayList copy and a new
		// array replaces currentDir.children.
		List<FileStat> children = Arrays.asList(currentDir.children);
		Optional<FileStat> found = children.stream()
				.filter(child -> child.uri.equals(uri)).findAny();
		if (found.isPresent()) {
			List<FileStat> newChildren = new ArrayList<FileStat>(children);
			if (newChildren.removeIf(child -> child.uri.equals(uri))) {
				currentDir.children = newChildren.toArray(new FileStat[0]);
				// change type 2: deleted
				fileChanges.add(createFileChange(uri, FileChange.DELETED));
				return true;
			}
		}

		// Direct children are checked before descending, and the search stops at the first match.
		for (FileStat child : children) {
			if (child.isDirectory) {
				if (removeFileStat(uri, child, fileChanges)) {
					// Example: unhooking root/1/A.java when it is the only entry in root/1 records
					// DELETED for root/1/A.java and then for root/1.
					if (child.children.length == 0) {
						List<FileStat> newChildren = new ArrayList<FileStat>(children);
						newChildren.remove(child);
						currentDir.children = newChildren.toArray(new FileStat[0]);
						fileChanges.add(createFileChange(child.uri,
								FileChange.DELETED));
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Depth-first walk through directory children only; returns the first node whose URI equals
	 * uri, or null.
	 */
	private FileStat findDirectoryStat(String uri, FileStat currentDir) {
		if (currentDir.uri.equals(uri))
			return currentDir;
		for (FileStat child : currentDir.children) {
			if (child.isDirectory) {
				FileStat found = findDirectoryStat(uri, child);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private VirtualFile getFile(FileEditor editor) {
		VirtualFile file = editor.getFile();
		// When the editor reports no file, the text editor at its current location is asked
		// instead.
		if (file == null) {
			FileEditorLocation location = editor.getCurrentLocation();
			if (location != null) {
				FileEditor fileEditor = location.getEditor();
				if (fileEditor instanceof TextEditor) {
					file = fileEditor.getFile();
				}
			}
		}
		return file;
	}

	private FileChange createFileChange(String uri, int kind) {
		FileChange fileChange = new FileChange();
		fileChange.type = kind;
		fileChange.uri = uri;
		return fileChange;
	}

	private void fireFileChangeEvents(FileChange... changes) {
		// An empty batch is dropped before the watcher service is requested.
		if (changes.length == 0) {
			return;
		}
		// The service is obtained as a future, so the notification runs only once that future
		// completes, possibly after this method returns.
		clientService.getService(IFileSystemWatcherEvents.class)
				.thenAccept(emitter -> {
					DidFilesChangedParams didFilesChangedParams = new DidFilesChangedParams();
					didFilesChangedParams.changes = changes;
					emitter.filesChanged(didFilesChangedParams);
				});
	}

	private FileStat createRootStat(String[] folders) {
		String rootName = getOtherFilesModuleName(folders);
		// The whole string is passed as the path component, so the URI constructor quotes
		// characters such as the space in "Other Files" as %20; if that fails the exception is
		// logged and the root gets a null uri.
		String path = "file:///" + sessionId + "/" + rootName;
		String uri = null;
		try {
			uri = new java.net.URI(null, null, path, null).toString();
		} catch (URISyntaxException e) {
			CodeTogetherCore.log(e);
		}
		return createDirectoryStat(uri);
	}

	private FileStat createDirectoryStat(String uri) {
		FileStat stat = new FileStat();
		stat.uri = uri;
		stat.isDirectory = true;
		stat.readonly = true;
		// Children start as an empty array rather than null, so addChild and the tree walks can
		// iterate it directly.
		stat.children = new FileStat[0];
		return stat;
	}

	private void addChild(FileStat parent, FileStat child) {
		// The children array is replaced with a longer copy instead of being changed in place.
		List<FileStat> children = new ArrayList<FileStat>(Arrays.asList(parent.children));
		children.add(child);
		parent.children = children.toArray(new FileStat[0]);
	}

	private String getOtherFilesModuleName(String[] folders) {
		String projectNameProposal = OTHER_FILES_PROJECT_NAME;
		int count = 1;
		List<String> names = Arrays.asList(folders);
		// Example: with folders "Other Files" and "Other Files 1", the loop settles on "Other
		// Files 2".
		while (names.contains(projectNameProposal)) {
			projectNameProposal = OTHER_FILES_PROJECT_NAME + " " + count;
			count++;
		}
		return projectNameProposal;
	}

	/**
	 * Groups what one hooked file needs; its FileStat is the same object that sits in the tree
	 * under root.
	 */
	private static class ExternalFileHandle {
		public TextEditor editor;
		public FileStat fileStat;
		public VirtualFile file;
	}

}
