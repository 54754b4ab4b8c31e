/*
 * Picks how to build a file's contents by asking each registered delegate, in list order, whether
 * it handles the file's extension, and returns the first match's result. The single instance is
 * created lazily on the first getInstance call, and its delegate list is filled once in the
 * constructor.
 */
package com.privavik.codetogether.services;

import com.privavik.codetogether.ui.file.content.JavaFileContentCreateDelegate;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

final class FileContentCreateDelegate {

	private static FileContentCreateDelegate instance;

	public static FileContentCreateDelegate getInstance() {
		if (instance == null) {
			instance = new FileContentCreateDelegate();
		}

		return instance;
	}

	private final List<IFileContentCreateDelegate> delegates = new ArrayList<IFileContentCreateDelegate>();

	private FileContentCreateDelegate() {
		loadDelegates();
	}

	private void loadDelegates() {
		delegates.add(new JavaFileContentCreateDelegate());
	}

	/**
	 * The first delegate that accepts the extension wins, so the list order sets priority.
	 */
	public String createContents(VirtualFile file) {
		for(IFileContentCreateDelegate delegate : delegates) {
			if (delegate.canHandle(file.getExtension()))
				return delegate.createContents(file);
		}

		// No delegate claimed the extension, so the caller gets null.
		return null;
	}

}
