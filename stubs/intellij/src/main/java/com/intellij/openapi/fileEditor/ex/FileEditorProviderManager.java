// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.fileEditor.ex;

import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.PluginXmlExtensions;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The file editor providers: the text editor provider first, then those registered here or
 * declared as &lt;fileEditorProvider implementation=...&gt; in META-INF/plugin.xml (created on
 * first use), in that order.
 */
public class FileEditorProviderManager {
	private static final FileEditorProviderManager INSTANCE = new FileEditorProviderManager();

	private final List<FileEditorProvider> providers = new CopyOnWriteArrayList<>();
	private volatile boolean declaredLoaded;

	protected FileEditorProviderManager() {
	}

	public static FileEditorProviderManager getInstance() {
		return INSTANCE;
	}

	/** Adds a provider unless one of the same class is already there. */
	public void registerProvider(FileEditorProvider provider) {
		synchronized (providers) {
			if (providers.stream().noneMatch(p -> p.getClass() == provider.getClass())) {
				providers.add(provider);
			}
		}
	}

	/** The providers that accept the file. */
	public FileEditorProvider[] getProviders(Project project, VirtualFile file) {
		List<FileEditorProvider> accepted = new ArrayList<>();
		for (FileEditorProvider provider : allProviders()) {
			if (provider.accept(project, file)) {
				accepted.add(provider);
			}
		}
		return accepted.toArray(new FileEditorProvider[0]);
	}

	private List<FileEditorProvider> allProviders() {
		if (!declaredLoaded) {
			synchronized (this) {
				if (!declaredLoaded) {
					declaredLoaded = true;
					for (Map<String, String> declared : PluginXmlExtensions.find("fileEditorProvider")) {
						String className = declared.get("implementation");
						if (className != null && providers.stream().noneMatch(p -> p.getClass().getName().equals(className))) {
							FileEditorProvider provider = PluginXmlExtensions.instantiate(className, FileEditorProvider.class);
							if (provider != null) {
								registerProvider(provider);
							}
						}
					}
				}
			}
		}
		List<FileEditorProvider> all = new ArrayList<>();
		// The text provider always comes first here; the platform orders providers by
		// FileEditorPolicy and can hide the text editor.
		all.add(TextEditorProvider.getInstance());
		all.addAll(providers);
		return all;
	}
}
