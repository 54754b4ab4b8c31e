// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.util.messages.Topic;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface EditorTrackerListener {
	Topic<EditorTrackerListener> TOPIC = new Topic<>("EditorTrackerListener", EditorTrackerListener.class);

	void activeEditorsChanged(@NotNull List<? extends Editor> activeEditors);
}
