// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.PluginXmlExtensions;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.util.messages.Topic;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of file systems by protocol. "file" is the LocalFileSystem; other file systems are
 * registered with registerFileSystem, or created on first lookup from the
 * &lt;virtualFileSystem key=... implementationClass=...&gt; extensions of META-INF/plugin.xml.
 */
public class VirtualFileManager {
	/** Application topic on which every VFS change is sent, before and after it is applied. */
	public static final Topic<BulkFileListener> VFS_CHANGES = new Topic<>("NewVirtualFileSystem changes",
			BulkFileListener.class);

	private static final VirtualFileManager INSTANCE = new VirtualFileManager();

	private final Map<String, VirtualFileSystem> fileSystems = new ConcurrentHashMap<>();
	private List<Map<String, String>> declared;

	protected VirtualFileManager() {
	}

	public static VirtualFileManager getInstance() {
		return INSTANCE;
	}

	/** Registers a file system under its protocol unless one is already registered there. */
	public void registerFileSystem(VirtualFileSystem fileSystem) {
		fileSystems.putIfAbsent(fileSystem.getProtocol(), fileSystem);
	}

	/** The file system for the protocol, or null when none is registered or declared. */
	public synchronized VirtualFileSystem getFileSystem(String protocol) {
		if (protocol == null) {
			return null;
		}
		if (LocalFileSystem.PROTOCOL.equals(protocol)) {
			return LocalFileSystem.getInstance();
		}
		VirtualFileSystem fs = fileSystems.get(protocol);
		if (fs == null) {
			if (declared == null) {
				declared = PluginXmlExtensions.find("virtualFileSystem");
			}
			for (Map<String, String> extension : declared) {
				if (protocol.equals(extension.get("key")) && extension.get("implementationClass") != null) {
					fs = PluginXmlExtensions.instantiate(extension.get("implementationClass"), VirtualFileSystem.class);
					if (fs != null) {
						fileSystems.put(protocol, fs);
					}
					break;
				}
			}
		}
		return fs;
	}

	/** The file for a url "protocol://path", or null. */
	public VirtualFile findFileByUrl(String url) {
		VirtualFileSystem fs = getFileSystem(extractProtocol(url));
		return fs == null ? null : fs.findFileByPath(extractPath(url));
	}

	public static String constructUrl(String protocol, String path) {
		return protocol + "://" + path;
	}

	public static String extractProtocol(String url) {
		int index = url == null ? -1 : url.indexOf("://");
		return index < 0 ? null : url.substring(0, index);
	}

	public static String extractPath(String url) {
		int index = url.indexOf("://");
		return index < 0 ? url : url.substring(index + 3);
	}
}
