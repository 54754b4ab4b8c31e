/*
 * Applies remote file-change events to the cached session file tree. Each change URI is reduced to
 * a path, and processChange requires the cached parent directory to exist, updates module
 * bookkeeping on deletions, then handles the change by type. Updates clear the cached content and,
 * when the file has no primary editor, reload its cached document; additions fetch the remote file
 * stat on a worker thread and create the child; deletions remove the file in a UI write. URI
 * syntax errors are logged per change and the remaining changes still run.
 */
package com.privavik.codetogether.idetoide.services;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.DidFilesChangedParams;
import com.privavik.codetogether.apis.structs.FileChange;
import com.privavik.codetogether.apis.structs.FileStat;
import com.privavik.codetogether.comms.RpcWorkerPool;
import com.privavik.codetogether.idetoide.apis.IClFileSystemWatcherClient;
import com.privavik.codetogether.idetoide.filesystem.SessionFileSystem;
import com.privavik.codetogether.idetoide.filesystem.SessionVirtualFile;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.vfs.VirtualFile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

public class ClFileSystemWatcherClient extends AbstractIncomingAPI implements IClFileSystemWatcherClient {
	
	@Override
	public void onDidFilesChanged(DidFilesChangedParams event) {
		Arrays.stream(event.changes).forEach(it -> {
			try {
				URI uri = new URI(it.uri);
				// we remove the leading '//' part
				String path = uri.getSchemeSpecificPart().substring(2);
				
				processChange(it, path);
			} catch (URISyntaxException e) {
				CodeTogetherCore.log(e);
			}
		});
		
	}

	private void processChange(FileChange change, String path) {
		VirtualFile parent = getParent(path);
		// Changes under a directory that is not in the cache, or is no longer valid, are dropped.
		if (parent == null || !parent.isValid()) {
			return;
		}
		
		// file is deleted, this means the module may have ended
		// perform module cleanup
		if (change.type == FileChange.DELETED) {
			String moduleId = session.modules.extractModuleName(path);
			
			// check to see that this is not a child deletion
			if (session.modules.hasModule(moduleId)) {
				// only clean up the module if this is the actual module deletion in the client
				if (path.endsWith(moduleId)) {
					session.modules.removeModule(moduleId);
				}
			}
		}
		
		final SessionFileSystem fs = SessionFileSystem.getInstance();
		final VirtualFile currentFile = fs.findFileByPathCached(path);
		
		try {
			switch (change.type) {
				case FileChange.UPDATED:
					if (currentFile != null && currentFile.isValid() &&
							currentFile instanceof SessionVirtualFile) {
						SessionVirtualFile svf = (SessionVirtualFile) currentFile;
						// contentsToByteArray runs on a worker thread and only after it returns is
						// reloadFromDisk queued as a UI write, so the read always completes before
						// the reload.
						svf.clearContentCache();
						
						// do reload only when no editors are opened
						Optional<TextEditor> editor = EditorUtils.getPrimaryEditorFor(svf, session.project);
						if (!editor.isPresent()) {
							FileDocumentManager documentManager = FileDocumentManager.getInstance();
							Document cachedDoc = documentManager.getCachedDocument(currentFile);
							// With no cached document there is nothing to reload, so no work is
							// queued.
							if (cachedDoc != null) {
								RpcWorkerPool.getInstance().add(() -> {
									svf.contentsToByteArray();
									UIUtils.writeInUIAsync(() -> documentManager.reloadFromDisk(cachedDoc));
								});
							}
						}
					}
					break;
				case FileChange.ADDED:
					// For the path host/dir/New.java the name is New.java.
					final String name = path.substring(path.lastIndexOf('/') + 1);
					RpcWorkerPool.getInstance().add(() -> {
						try {
							// The stat request waits at most 30 seconds; a timeout or failure is
							// logged and no child is created.
							FileStat stats = session.getFileSystem().getFileStat(change.uri).get(30, TimeUnit.SECONDS);
							// The child is made from this stat, so the UI write does not wait on the
							// network; createChild reuses a child created meanwhile.
							if (parent.findChild(name) == null)
								((SessionVirtualFile) parent).createChild(stats, true);
						} catch (Exception e) {
							CodeTogetherCore.log(e);
						}
					});
					break;
				case FileChange.DELETED:
					if (currentFile != null && currentFile.isValid()) { 
						// Deletion runs as an asynchronous UI write with this handler passed as
						// the requestor.
						UIUtils.writeInUIAsync(() -> fs.deleteFile(this, currentFile));
					}
					break;
			}
			
		} catch (Exception e) {
			CodeTogetherCore.log(e);
		}
	}
	
	@Nullable
	private VirtualFile getParent(String path) {
		// The parent path is everything before the last slash, for example host/dir for
		// host/dir/f.txt.
		String parentPath = path.substring(0, path.lastIndexOf("/"));
		return SessionFileSystem.getInstance().findFileByPathCached(parentPath);
	}
}
