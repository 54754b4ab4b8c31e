// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij;

/** The host's common UI texts; the stand-in's dialogs label their OK button with this text. */
public class CommonBundle {
	public static String getOkButtonText() {
		return "OK";
	}
}
