/*
 * Terminal runner for the project's active shared session. createProcess wraps that session in a
 * ClientPtyProcessWrapper. The runner attaches the process to a PtyProcessHandler and a UTF-8
 * PtyProcessTtyConnector, and labels every connection "Shared Terminal".
 */
package com.privavik.codetogether.idetoide.terminal;

import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.terminal.JBTerminalWidget;
import com.jediterm.pty.PtyProcessTtyConnector;
import com.jediterm.terminal.TtyConnector;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.terminal.AbstractTerminalRunner;

public class ClientTerminalRunner extends AbstractTerminalRunner<ClientPtyProcessWrapper> {

	public ClientTerminalRunner(@NotNull Project project) {
		super(project);
	}

	@Override
	public ClientPtyProcessWrapper createProcess(@Nullable String directory) {
		Optional<ClSession> clientSession = ClSessionManager.getInstance().getFor(getProject());
		if (clientSession.isPresent()) {
			return new ClientPtyProcessWrapper(clientSession.get());
		}
		// Reached when the project has no session, so a terminal cannot be opened outside one.
		throw new IllegalStateException("Cannot stat a shared terminal without an active session");
	}

	@Override
	protected ProcessHandler createProcessHandler(ClientPtyProcessWrapper process) {
		return new PtyProcessHandler(process, "Shared Terminal");
	}

	@Override
	protected String getTerminalConnectionName(ClientPtyProcessWrapper process) {
		return "Shared Terminal";
	}

	@Override
	protected TtyConnector createTtyConnector(ClientPtyProcessWrapper process) {
		// UTF-8 here matches the encoding the wrapper uses for its pipe and for outgoing input.
		return new PtyProcessTtyConnector(process, StandardCharsets.UTF_8);
	}

	@Override
	public String runningTargetName() {
		return "Shared Terminal";
	}
	
	@NotNull
	@Override
	public JBTerminalWidget createTerminalWidget(@NotNull Disposable parent,
			@Nullable VirtualFile currentWorkingDirectory, boolean deferSessionUntilFirstShown) {
		// The caller's deferSessionUntilFirstShown is ignored, and false is always passed, so the
		// session starts as soon as the widget is created.
		return super.createTerminalWidget(parent, currentWorkingDirectory, false);
	}
	
}
