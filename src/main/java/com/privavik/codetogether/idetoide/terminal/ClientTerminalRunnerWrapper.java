/*
 * Lets a local terminal opened during a collaboration session be built by another terminal runner
 * while the session tracks it. Each process hook looks up the same-named method on
 * AbstractTerminalRunner by reflection and invokes it on the wrapped runner, so the wrapped
 * runner's own overrides run. The TTY connector it returns is wrapped in a
 * HostTtyConnectorWrapper. Opened widgets are registered with the session's terminal-events client
 * and unregistered when disposed.
 */
package com.privavik.codetogether.idetoide.terminal;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.idetoide.apis.IClTerminalEventsClient;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.terminal.HostTtyConnectorWrapper;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.terminal.JBTerminalWidget;
import com.jediterm.terminal.TtyConnector;
import com.pty4j.PtyProcess;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.terminal.AbstractTerminalRunner;
import org.jetbrains.plugins.terminal.LocalTerminalDirectRunner;

public class ClientTerminalRunnerWrapper extends LocalTerminalDirectRunner {

	/**
	 * Receives every reflective call and the running-target name.
	 */
	private final AbstractTerminalRunner<?> runner;
	private final ClSession session;

	public ClientTerminalRunnerWrapper(Project project, ClSession session, AbstractTerminalRunner<?> runner) {
		super(project);
		this.runner = runner;
		this.session = session;
	}

	@Override
	public PtyProcess createProcess(@Nullable String directory) {
		try {
			// The declared method is looked up on AbstractTerminalRunner and made accessible so
			// its protected member can be called on another instance; invoke still dispatches to
			// the wrapped runner's override.
			Method method = AbstractTerminalRunner.class.getDeclaredMethod("createProcess", String.class);
			method.setAccessible(true);
			return (PtyProcess) method.invoke(runner, directory);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			CodeTogetherCore.log(e);
			if (e instanceof InvocationTargetException) {
				// An exception thrown by the runner itself is rethrown with its cause, while
				// lookup or access failures are only logged and fall through to null.
				throw new IllegalStateException(e.getCause());
			}
		}
		return null;
	}
	
	@Override
	protected PtyProcess createProcess(@Nullable String directory, @Nullable String commandHistoryFilePath) {
		try {
			Method method = AbstractTerminalRunner.class.getDeclaredMethod("createProcess", String.class,
					String.class);
			method.setAccessible(true);
			return (PtyProcess) method.invoke(runner, directory, commandHistoryFilePath);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			// Any failure, including one thrown inside the runner, retries the one-argument
			// variant, dropping the history file path.
			return createProcess(directory);
		}
	}

	@Override
	protected ProcessHandler createProcessHandler(PtyProcess process) {
		try {
			// The lookup uses Process.class because that is the declared parameter type; on
			// failure the error is logged and null returned.
			Method method = AbstractTerminalRunner.class.getDeclaredMethod("createProcessHandler", Process.class);
			method.setAccessible(true);
			return (ProcessHandler) method.invoke(runner, process);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			CodeTogetherCore.log(e);
		}
		return null;
	}

	@Override
	protected String getTerminalConnectionName(PtyProcess process) {
		try {
			Method method = AbstractTerminalRunner.class.getDeclaredMethod("getTerminalConnectionName", Process.class);
			method.setAccessible(true);
			return (String) method.invoke(runner, process);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			CodeTogetherCore.log(e);
		}
		return null;
	}

	@Override
	@NotNull
	protected TtyConnector createTtyConnector(PtyProcess process) {
		try {
			Method method = AbstractTerminalRunner.class.getDeclaredMethod("createTtyConnector", Process.class);
			method.setAccessible(true);
			TtyConnector invokedConnector = (TtyConnector) method.invoke(runner, process);
			// The runner's own connector is kept inside the wrapper together with the process and
			// project.
			return new HostTtyConnectorWrapper(process, invokedConnector, getProject());
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			CodeTogetherCore.log(e);
		}
		return null;
	}

	@Override
	public String runningTargetName() {
		return runner.runningTargetName();
	}
	
    @Override
    public void openSessionInDirectory(final @NotNull JBTerminalWidget terminalWidget, final @Nullable String directory) {
        // The widget is opened first; registration then runs asynchronously whenever the
        // terminal-events client future completes.
        super.openSessionInDirectory(terminalWidget, directory);
        session.clientService.getService(IClTerminalEventsClient.class)
                .thenAccept(c -> c.registerLocalTerminal(terminalWidget));
        // Tying unregistration to the widget's disposal keeps the client's registered widgets
        // matched to those still open.
        Disposer.register(terminalWidget, () -> {
            session.clientService.getService(IClTerminalEventsClient.class)
                    .thenAccept(c -> c.unregisterLocalTerminal(terminalWidget));
        });
    }

}
