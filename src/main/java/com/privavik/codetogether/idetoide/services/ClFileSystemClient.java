/*
 * Applies remote file-system notifications to the local session file system. Only moves are
 * handled: onDidMove resolves the source file and the target's parent directory, then renames the
 * file when the parent is unchanged or moves it otherwise, each as an asynchronous UI write.
 * Overwrite checks always decline, and onWillMove and openFile do nothing.
 */
package com.privavik.codetogether.idetoide.services;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.FileStat;
import com.privavik.codetogether.idetoide.apis.IClFileSystemClient;
import com.privavik.codetogether.idetoide.filesystem.SessionFileSystem;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.net.URISyntaxException;

public class ClFileSystemClient extends AbstractIncomingAPI implements IClFileSystemClient {
	
	@Override
	public boolean shouldOverwrite(FileStat original, FileStat current) {
		// not supported
		return false;
	}

	@Override
	public void onDidMove(String source, String target) {
		try {
			String newPath = SessionFileSystem.getPathFromURI(target);
			int slashIndex = newPath.lastIndexOf('/');
			// A target path with no slash, or with its only slash at index 0 such as /a, has no
			// parent directory to resolve, so the event is ignored.
			if (slashIndex <= 0) {
				return;
			}
			
			String newDirPath = newPath.substring(0, slashIndex);
			VirtualFile newDir = SessionFileSystem.getInstance().findFileByPath(newDirPath);
			
			String oldPath = SessionFileSystem.getPathFromURI(source);
			VirtualFile vfile = SessionFileSystem.getInstance().findFileByPath(oldPath);
			
			if (vfile == null || newDir == null) {
				return;
			}
			
			// same parent directory means a rename, otherwise a move
			if (newDirPath.equals(vfile.getParent().getPath())) {
				// For example, moving /p/src/Old.java to /p/src/New.java keeps the parent /p/src
				// and yields the new name New.java.
				String newName = newPath.substring(slashIndex + 1);
				UIUtils.writeInUIAsync(() -> {
					try {
						SessionFileSystem.getInstance().renameFile(this, vfile, newName);
					} catch (IOException e) {
						CodeTogetherCore.log(e);
					}
				});
			} else {
				UIUtils.writeInUIAsync(() -> {
					try {
						SessionFileSystem.getInstance().moveFile(this, vfile, newDir);
					} catch (IOException e) {
						CodeTogetherCore.log(e);
					}
				});
			}
			
		} catch (URISyntaxException e) {
			CodeTogetherCore.log(e);
		}
	
	}

	@Override
	public void onWillMove(String source, String target) {
	}

	@Override
	public void openFile(String uri, String authorId) {
	}
	
	@Override
	public String getSession() {
		return session.uuid;
	}
}
