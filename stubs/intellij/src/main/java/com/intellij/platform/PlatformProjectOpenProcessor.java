// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.platform;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectManagerImpl;
import java.io.IOException;
import java.nio.file.Path;

/** Opens a folder as a project, through ProjectManagerImpl. */
public class PlatformProjectOpenProcessor {
	private static final PlatformProjectOpenProcessor INSTANCE = new PlatformProjectOpenProcessor();

	public static PlatformProjectOpenProcessor getInstance() {
		return INSTANCE;
	}

	public Project openProject(Path folder) throws IOException {
		return ProjectManagerImpl.getInstanceImpl().openProject(folder);
	}
}
