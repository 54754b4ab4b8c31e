// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.impl.ModuleImpl;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.List;

/** The content roots of a module (as loaded by ModuleManager). */
public class ModuleRootManager {
	private final Module module;

	private ModuleRootManager(Module module) {
		this.module = module;
	}

	/**
	 * This stub makes a new object on each call, while IntelliJ returns the module's one shared
	 * instance.
	 */
	public static ModuleRootManager getInstance(Module module) {
		return new ModuleRootManager(module);
	}

	public Module getModule() {
		return module;
	}

	public ContentEntry[] getContentEntries() {
		if (module instanceof ModuleImpl) {
			return ((ModuleImpl) module).getContentEntries().toArray(new ContentEntry[0]);
		}
		return new ContentEntry[0];
	}

	public String[] getContentRootUrls() {
		ContentEntry[] entries = getContentEntries();
		String[] urls = new String[entries.length];
		for (int i = 0; i < entries.length; i++) {
			urls[i] = entries[i].getUrl();
		}
		return urls;
	}

	/** The content roots that exist. */
	public VirtualFile[] getContentRoots() {
		List<VirtualFile> roots = new ArrayList<>();
		for (ContentEntry entry : getContentEntries()) {
			VirtualFile file = entry.getFile();
			if (file != null) {
				roots.add(file);
			}
		}
		return roots.toArray(new VirtualFile[0]);
	}
}
