package com.privavik.codetogether.idetoide.terminal;

import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.terminal.JBTerminalWidget;
import com.jediterm.pty.PtyProcessTtyConnector;
import com.jediterm.terminal.TtyConnector;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.terminal.AbstractTerminalRunner;

/**
 * Runner of shared terminals for IDEs with the newer terminal API (2021.2 and later): like
 * ClientTerminalRunner, every process is a ClientPtyProcessWrapper bound to the project's
 * current session, but the process handler is its own instead of the terminal runner's nested
 * one.
 * <p>
 * Loaded by name in an isolating class loader (ClientTerminalRunnerFactory), so it and its nested
 * classes only use public members of the plug-in's other classes.
 */
public class NewClientTerminalRunner extends AbstractTerminalRunner<ClientPtyProcessWrapper> {

	private static final String NAME = "Shared Terminal";

	public NewClientTerminalRunner(@NotNull Project project) {
		super(project);
	}

	@Override
	public ClientPtyProcessWrapper createProcess(@Nullable String directory) throws ExecutionException {
		Optional<ClSession> clientSession = ClSessionManager.getInstance().getFor(getProject());
		if (clientSession.isPresent()) {
			return new ClientPtyProcessWrapper(clientSession.get());
		}
		// Without a session there is nothing to attach to.
		throw new ExecutionException("Cannot start a shared terminal without an active session");
	}

	@Override
	protected ProcessHandler createProcessHandler(ClientPtyProcessWrapper process) {
		return new SharedTerminalProcessHandler(process);
	}

	@Override
	protected String getTerminalConnectionName(ClientPtyProcessWrapper process) {
		return NAME;
	}

	@Override
	protected TtyConnector createTtyConnector(ClientPtyProcessWrapper process) {
		// Host output arrives as text and is piped through as UTF-8.
		return new PtyProcessTtyConnector(process, StandardCharsets.UTF_8) {
			@Override
			public String getName() {
				return NAME;
			}
		};
	}

	@Override
	public String runningTargetName() {
		return NAME;
	}

	@NotNull
	@Override
	public JBTerminalWidget createTerminalWidget(@NotNull Disposable parent,
			@Nullable VirtualFile currentWorkingDirectory, boolean deferSessionUntilFirstShown) {
		// The session starts right away, so host output has a widget to go to before it is shown.
		return super.createTerminalWidget(parent, currentWorkingDirectory, false);
	}

	/**
	 * Handler of a shared terminal's process. The process has no local shell and never ends on
	 * its own: it terminates when destroyed (the tab is closed or the session ends).
	 */
	private static final class SharedTerminalProcessHandler extends ProcessHandler {

		private final ClientPtyProcessWrapper process;

		SharedTerminalProcessHandler(ClientPtyProcessWrapper process) {
			this.process = process;
		}

		@Override
		protected void destroyProcessImpl() {
			process.destroy();
			notifyProcessTerminated(0);
		}

		@Override
		protected void detachProcessImpl() {
			notifyProcessDetached();
		}

		@Override
		public boolean detachIsDefault() {
			return false;
		}

		@Override
		@Nullable
		public OutputStream getProcessInput() {
			return process.getOutputStream();
		}

		@Override
		public String toString() {
			return NAME;
		}
	}
}
