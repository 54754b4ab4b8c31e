/*
 * Toolbar action that disconnects the current project's Session. It is shown only while that
 * project has a Session whose client service is connected.
 */
package com.privavik.codetogether.ui.action;

import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class EndSessionAction extends AnAction {

	public EndSessionAction() {

	}

	@Override
	public void update(AnActionEvent e) {
		Optional<Session> session = SessionManager.getInstance().getFor(e.getProject());
		if (session.isPresent())
			e.getPresentation().setVisible(session.get().clientService.isConnected());
		else
			e.getPresentation().setVisible(false);
	}

	@Override
	public void actionPerformed(@NotNull AnActionEvent event) {
		Optional<Session> session = SessionManager.getInstance().getFor(event.getProject());
		// The connection is checked again because it may have changed since update last ran.
		if (session.isPresent() && session.get().clientService.isConnected()) {
			session.get().clientService.disconnect();
		}
	}

}
