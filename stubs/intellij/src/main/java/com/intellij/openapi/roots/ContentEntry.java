// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import java.util.ArrayList;
import java.util.List;

/** A content root of a module, by URL, with its excluded folders (URLs) and excluded name patterns. */
public class ContentEntry {
	private final String url;
	private final List<String> excludeFolderUrls;
	private final List<String> excludePatterns;

	public ContentEntry(String url, List<String> excludeFolderUrls, List<String> excludePatterns) {
		this.url = trimSlash(url);
		List<String> excludes = new ArrayList<>();
		for (String exclude : excludeFolderUrls) {
			excludes.add(trimSlash(exclude));
		}
		this.excludeFolderUrls = List.copyOf(excludes);
		this.excludePatterns = List.copyOf(excludePatterns);
	}

	private static String trimSlash(String url) {
		return url.endsWith("/") && !url.endsWith(":///") && !url.endsWith("://") ? url.substring(0, url.length() - 1) : url;
	}

	public String getUrl() {
		return url;
	}

	/** The root's file, found through the file system of its URL's protocol; null when it is not there. */
	public VirtualFile getFile() {
		return VirtualFileManager.getInstance().findFileByUrl(url);
	}

	public List<String> getExcludeFolderUrls() {
		return excludeFolderUrls;
	}

	/** The excluded folders that exist. */
	public VirtualFile[] getExcludeFolderFiles() {
		List<VirtualFile> files = new ArrayList<>();
		for (String exclude : excludeFolderUrls) {
			VirtualFile file = VirtualFileManager.getInstance().findFileByUrl(exclude);
			if (file != null) {
				files.add(file);
			}
		}
		return files.toArray(new VirtualFile[0]);
	}

	public List<String> getExcludePatterns() {
		return excludePatterns;
	}

	/** True when the URL is this root or below it, and not in an excluded folder. */
	public boolean contains(String fileUrl) {
		if (!isUnder(fileUrl, url)) {
			return false;
		}
		// Exclude patterns are not checked here, so files matching them count as content, unlike
		// IntelliJ, which excludes them.
		for (String exclude : excludeFolderUrls) {
			if (isUnder(fileUrl, exclude)) {
				return false;
			}
		}
		return true;
	}

	static boolean isUnder(String fileUrl, String rootUrl) {
		return fileUrl.equals(rootUrl) || fileUrl.startsWith(rootUrl.endsWith("/") ? rootUrl : rootUrl + "/");
	}

	@Override
	public String toString() {
		return url;
	}
}
