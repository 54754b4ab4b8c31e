// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Keeps the list of editors the daemon would work on (as set by callers) and announces changes on the
// project's message bus.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class EditorTracker {
	private final Project project;
	private volatile List<Editor> activeEditors = new ArrayList<>();

	public EditorTracker(@NotNull Project project) {
		this.project = project;
	}

	public @NotNull List<Editor> getActiveEditors() {
		return activeEditors;
	}

	public void setActiveEditors(@NotNull List<? extends Editor> editors) {
		if (editors.equals(activeEditors)) {
			return;
		}
		activeEditors = new ArrayList<>(editors);
		project.getMessageBus().syncPublisher(EditorTrackerListener.TOPIC).activeEditorsChanged(activeEditors);
	}
}
