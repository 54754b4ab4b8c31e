// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** The recently opened project folders, in memory: the stand-in's ProjectManagerImpl records each folder it opens. */
public class RecentProjectsManager {
	private static final RecentProjectsManager INSTANCE = new RecentProjectsManager();

	private final Set<String> paths = new CopyOnWriteArraySet<>();

	public static RecentProjectsManager getInstance() {
		return INSTANCE;
	}

	public void addPath(String path) {
		paths.add(path.replace(File.separatorChar, '/'));
	}

	/** Forgets the folder (a path with '/' separators), as the plug-in does for its session projects. */
	public void removePath(String path) {
		paths.remove(path.replace(File.separatorChar, '/'));
	}
}
