/*
 * Lets a handler claim a path and supply starting text for a newly created file.
 */
package com.privavik.codetogether.services;

import com.intellij.openapi.vfs.VirtualFile;

public interface IFileContentCreateDelegate {
	boolean canHandle(String path);
	
	String createContents(VirtualFile newFilePath);
}
