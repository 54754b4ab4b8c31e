/*
 * Gives files outside the local file system, such as session files, the icon of the file type
 * registered for their name, for example the Java icon for Main.java. Local files get null so that
 * other providers decide.
 */
package com.privavik.codetogether.idetoide.filesystem;

import com.intellij.ide.FileIconProvider;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SessionFileIconProvider implements FileIconProvider {

	@Override
	public @Nullable Icon getIcon(@NotNull VirtualFile file, int flags, @Nullable Project project) {
		if (file.isInLocalFileSystem()) {
			return null;
		}
		String name = file.getName();
		FileType actualType = FileTypeManager.getInstance().getFileTypeByFileName(name);
		if (actualType.getIcon() != null) {
			return actualType.getIcon();
		}
		return null;
	}
	
}
