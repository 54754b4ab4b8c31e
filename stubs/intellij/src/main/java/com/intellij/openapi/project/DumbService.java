// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.project;

/**
 * The stand-in builds no indexes, so a project is never "dumb": runWhenSmart runs at once on the
 * calling thread.
 */
public class DumbService {
	private final Project project;

	public DumbService(Project project) {
		this.project = project;
	}

	public static DumbService getInstance(Project project) {
		return project.getService(DumbService.class);
	}

	public Project getProject() {
		return project;
	}

	public boolean isDumb() {
		return false;
	}

	public void runWhenSmart(Runnable runnable) {
		runnable.run();
	}
}
