package com.privavik.codetogether.terminal;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAware;

import org.jetbrains.annotations.NotNull;

/**
 * Puts the terminal plug-in's "new predefined session" action among the session's tab actions of
 * the Terminal tool window: same text, description and icon, and update and perform are left to
 * the wrapped action (which the plug-in only has by name).
 */
public class TerminalNewPredefinedSessionActionWrapper extends AnAction implements DumbAware {

	private final AnAction wrapped;

	public TerminalNewPredefinedSessionActionWrapper(AnAction wrapped) {
		this.wrapped = wrapped;
		// The presentation is copied once here, so later changes to the wrapped template are not
		// followed. Only update can adjust the event's presentation.
		getTemplatePresentation().copyFrom(wrapped.getTemplatePresentation());
	}

	@Override
	public void update(@NotNull AnActionEvent e) {
		// Both calls pass on the same event, so the wrapped action works on this action's
		// presentation and context.
		wrapped.update(e);
	}

	@Override
	public void actionPerformed(@NotNull AnActionEvent e) {
		wrapped.actionPerformed(e);
	}
}
