// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.application;

import com.intellij.openapi.application.impl.ApplicationImpl;

/** Holds the one Application of the process, created on first use. */
public class ApplicationManager {
	private static volatile Application application;

	/**
	 * If unset, makes one; platform returns null.
	 */
	public static Application getApplication() {
		Application app = application;
		if (app == null) {
			synchronized (ApplicationManager.class) {
				app = application;
				if (app == null) {
					app = new ApplicationImpl();
					application = app;
				}
			}
		}
		return app;
	}

	/** Replaces the application (the launcher or a test may install its own). */
	public static void setApplication(Application app) {
		application = app;
	}
}
