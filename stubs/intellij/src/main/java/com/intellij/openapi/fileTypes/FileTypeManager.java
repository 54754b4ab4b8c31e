// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Knows no file type by name: every name has UnknownFileType. A file is plain text when its first
// 8 KB hold no NUL byte (files of their own type, such as session files, answer getFileType themselves).
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.vfs.VirtualFile;

import java.io.InputStream;
import java.util.regex.Pattern;

public class FileTypeManager {
	private static final FileTypeManager INSTANCE = new FileTypeManager();
	private static final int DETECT_BYTES = 8192;
	/** The names the platform ignores by default ("Ignored Files and Folders"); '*' and '?' are wildcards. */
	private static final String IGNORED_FILES = "*.pyc;*.pyo;*.rbc;*.yarb;*~;.DS_Store;.git;.hg;.svn;CVS;__pycache__;_svn;vssver.scc;vssver2.scc;";
	private static final Pattern IGNORED = Pattern.compile(String.join("|", java.util.Arrays.stream(IGNORED_FILES.split(";"))
			.filter(mask -> !mask.isEmpty())
			.map(mask -> Pattern.quote(mask).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"))
			.toArray(String[]::new)));

	protected FileTypeManager() {
	}

	public static FileTypeManager getInstance() {
		return INSTANCE;
	}

	public FileType getFileTypeByFileName(String fileName) {
		return UnknownFileType.INSTANCE;
	}

	public FileType getFileTypeByFile(VirtualFile file) {
		FileType type = getFileTypeByFileName(file.getName());
		if (type == UnknownFileType.INSTANCE && !file.isDirectory() && file.isValid() && looksLikeText(file)) {
			return PlainTextFileType.INSTANCE;
		}
		return type;
	}

	/** True when the name matches one of the ignored names. */
	public boolean isFileIgnored(String name) {
		return IGNORED.matcher(name).matches();
	}

	public boolean isFileIgnored(VirtualFile file) {
		return isFileIgnored(file.getName());
	}

	private static boolean looksLikeText(VirtualFile file) {
		try (InputStream in = file.getInputStream()) {
			for (byte b : in.readNBytes(DETECT_BYTES)) {
				if (b == 0) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
