/*
 * A link target that finds its file only when asked. getVirtualFile scans every file the session
 * file system holds for the stored session id and returns the first whose path ends with the
 * matched text. It returns null when nothing matches or the lookup throws. The line goes to the
 * base class with column 0.
 */
package com.privavik.codetogether.idetoide.test.trace;

import com.privavik.codetogether.idetoide.filesystem.SessionFileSystem;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.intellij.execution.filters.FileHyperlinkInfo;
import com.intellij.execution.filters.FileHyperlinkInfoBase;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LazyOpenFileHyperlinkInfo extends FileHyperlinkInfoBase implements FileHyperlinkInfo {
	private final String sessionId;
	
	private final String pathToMatch;
	
  public LazyOpenFileHyperlinkInfo(@NotNull ClSession session, String pathToMatch, int documentLine) {
		super(session.project, documentLine, 0);
		
		// Keeps only the session's uuid; files are looked up by it on each call.
		sessionId = session.uuid;
		this.pathToMatch = pathToMatch;
	}

	@Nullable
	@Override
	public VirtualFile getVirtualFile() {
		try {
			return SessionFileSystem.getInstance().getAllFiles(sessionId).stream().filter(
					(f) -> {
						// This is a suffix match, so when several files end with the same text,
						// the first one the stream yields wins.
						return f.getPath().endsWith(pathToMatch);
					}
				).findFirst().orElse(null);
		} catch(Exception e) {
			return null;
		}
	}
}
