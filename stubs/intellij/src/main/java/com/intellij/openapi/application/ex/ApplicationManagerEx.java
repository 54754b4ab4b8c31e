// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.application.ex;

import com.intellij.openapi.application.ApplicationManager;

public final class ApplicationManagerEx {
	private ApplicationManagerEx() {
	}

	public static ApplicationEx getApplicationEx() {
		return (ApplicationEx) ApplicationManager.getApplication();
	}
}
