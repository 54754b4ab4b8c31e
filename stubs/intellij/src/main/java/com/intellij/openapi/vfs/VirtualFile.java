// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.LocalTimeCounter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A file or directory of some {@link VirtualFileSystem}. Changes made through this API (content,
 * create, delete, move, rename, copy) go through the file system, which sends the VFS events.
 */
public abstract class VirtualFile extends UserDataHolderBase {
	public static final String PROP_NAME = "name";
	public static final String PROP_WRITABLE = "writable";

	private volatile Charset charset;
	private volatile String detectedLineSeparator;

	protected VirtualFile() {
	}

	public abstract String getName();

	public abstract VirtualFileSystem getFileSystem();

	public abstract String getPath();

	public abstract boolean isWritable();

	public abstract boolean isDirectory();

	public abstract boolean isValid();

	public abstract VirtualFile getParent();

	public abstract VirtualFile[] getChildren();

	public abstract OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp)
			throws IOException;

	public abstract byte[] contentsToByteArray() throws IOException;

	public abstract long getTimeStamp();

	public abstract long getLength();

	public abstract void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable);

	public abstract InputStream getInputStream() throws IOException;

	public CharSequence getNameSequence() {
		return getName();
	}

	/** protocol://path, e.g. file:///home/me/a.txt */
	public String getUrl() {
		return VirtualFileManager.constructUrl(getFileSystem().getProtocol(), getPath());
	}

	public String getPresentableUrl() {
		return getPath();
	}

	public String getExtension() {
		String name = getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? null : name.substring(dot + 1);
	}

	public FileType getFileType() {
		return FileTypeManager.getInstance().getFileTypeByFile(this);
	}

	public String getCanonicalPath() {
		return getPath();
	}

	public VirtualFile getCanonicalFile() {
		return this;
	}

	public boolean exists() {
		return isValid();
	}

	public boolean isInLocalFileSystem() {
		return getFileSystem() instanceof LocalFileSystem;
	}

	/**
	 * The stub returns the file's time stamp here, unlike the platform, whose modification stamp
	 * is a separate counter that changes on each content write and does not follow the time stamp
	 * on disk.
	 */
	public long getModificationStamp() {
		return getTimeStamp();
	}

	public VirtualFile findChild(String name) {
		VirtualFile[] children = getChildren();
		if (children == null) {
			return null;
		}
		for (VirtualFile child : children) {
			if (child.getName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	/** Walks the '/'-separated path from this file; "." stays, ".." goes to the parent. */
	public VirtualFile findFileByRelativePath(String relPath) {
		VirtualFile current = this;
		for (String part : relPath.split("/")) {
			if (current == null) {
				return null;
			}
			if (part.isEmpty() || part.equals(".")) {
				continue;
			}
			current = part.equals("..") ? current.getParent() : current.findChild(part);
		}
		return current;
	}

	/**
	 * With no charset set, this stub gives UTF-8, unlike the platform, which falls back to the
	 * default charset from its encoding settings.
	 */
	public Charset getCharset() {
		Charset c = charset;
		return c != null ? c : StandardCharsets.UTF_8;
	}

	public void setCharset(Charset charset) {
		this.charset = charset;
	}

	/** The line separator found when the file's text was last loaded, or null when not known. */
	public String getDetectedLineSeparator() {
		return detectedLineSeparator;
	}

	public void setDetectedLineSeparator(String separator) {
		this.detectedLineSeparator = separator;
	}

	public void refresh(boolean asynchronous, boolean recursive) {
		refresh(asynchronous, recursive, null);
	}

	public void setBinaryContent(byte[] content) throws IOException {
		setBinaryContent(content, LocalTimeCounter.currentTime(), System.currentTimeMillis(), this);
	}

	public void setBinaryContent(byte[] content, long newModificationStamp, long newTimeStamp, Object requestor)
			throws IOException {
		try (OutputStream out = getOutputStream(requestor, newModificationStamp, newTimeStamp)) {
			out.write(content);
		}
	}

	public VirtualFile createChildData(Object requestor, String name) throws IOException {
		return getFileSystem().createChildFile(requestor, this, name);
	}

	public VirtualFile createChildDirectory(Object requestor, String name) throws IOException {
		return getFileSystem().createChildDirectory(requestor, this, name);
	}

	public void delete(Object requestor) throws IOException {
		getFileSystem().deleteFile(requestor, this);
	}

	public void move(Object requestor, VirtualFile newParent) throws IOException {
		getFileSystem().moveFile(requestor, this, newParent);
	}

	public void rename(Object requestor, String newName) throws IOException {
		getFileSystem().renameFile(requestor, this, newName);
	}

	public VirtualFile copy(Object requestor, VirtualFile newParent, String copyName) throws IOException {
		return getFileSystem().copyFile(requestor, this, newParent, copyName);
	}

	@Override
	public String toString() {
		return "VirtualFile: " + getPresentableUrl();
	}
}
