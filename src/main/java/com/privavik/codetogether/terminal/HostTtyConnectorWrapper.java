package com.privavik.codetogether.terminal;

import com.privavik.codetogether.CodeTogetherCore;
import com.intellij.openapi.project.Project;
import com.jediterm.terminal.ProcessTtyConnector;
import com.jediterm.terminal.TtyConnector;
import com.pty4j.PtyProcess;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * Connector of a terminal the host may share. Everything is delegated to the wrapped connector;
 * the output the terminal reads is also handed to the project's host terminal manager, which
 * relays it to the participants, and participant input is injected through here.
 * <p>
 * It is a {@link ProcessTtyConnector} of the wrapped process and keeps the wrapped connector in
 * the field {@code connector}, so code looking for the process connector behind a terminal
 * widget finds it either way.
 */
public class HostTtyConnectorWrapper extends ProcessTtyConnector implements ISessionTtyConnector {

	private final TtyConnector connector;

	private final HostTerminalManagerHelper.HostTerminalManager manager;

	/**
	 * The connector wrapping this one, if any; injected input is written through it.
	 */
	private volatile TtyConnector outermostConnector;

	private final AtomicBoolean ended = new AtomicBoolean();

	private final String terminalId;

	public HostTtyConnectorWrapper(PtyProcess process, TtyConnector delegate, Project project) {
		// The charset comes from the wrapped connector when it is a ProcessTtyConnector, else
		// UTF-8. A static helper is used because super must run before any field is set.
		super(process, charsetOf(delegate));
		this.connector = delegate;
		this.manager = HostTerminalManagerHelper.getTerminalManager(project);
		// Registered last, once every field is set.
		this.terminalId = manager.register(this);
	}

	private static Charset charsetOf(TtyConnector delegate) {
		if (delegate instanceof ProcessTtyConnector) {
			return ((ProcessTtyConnector) delegate).getCharset();
		}
		return StandardCharsets.UTF_8;
	}

	@Override
	public void setOutermostConnector(TtyConnector outermostConnector) {
		this.outermostConnector = outermostConnector;
	}

	/**
	 * The id of the terminal context this connector was registered under.
	 */
	String getTerminalId() {
		return terminalId;
	}

	/**
	 * Whether the given connector is this one or the one wrapping it.
	 */
	boolean isConnector(TtyConnector candidate) {
		// Null never matches, even while no outer connector has been set.
		return candidate != null && (candidate == this || candidate == outermostConnector);
	}

	/**
	 * Writes participant input into the terminal's process, through the outermost connector when
	 * there is one.
	 */
	void inject(String data) throws IOException {
		// The volatile field is read once, so the null check and the write use the same connector.
		TtyConnector outermost = outermostConnector;
		if (outermost != null) {
			outermost.write(data);
		} else {
			connector.write(data);
		}
	}

	@Override
	public int read(char[] buf, int offset, int length) throws IOException {
		int read;
		try {
			// A failing read counts as the end of the terminal: it is unregistered, then the
			// exception is rethrown.
			read = connector.read(buf, offset, length);
		} catch (IOException e) {
			ended();
			throw e;
		}
		if (read > 0) {
			try {
				// Only the chars just read are relayed, from offset to offset + read.
				manager.onOutput(this, new String(buf, offset, read));
			} catch (RuntimeException e) {
				// Relaying must never break the local terminal.
				CodeTogetherCore.log(e);
			}
		} else if (read < 0) {
			// A negative count is end of stream. Zero neither relays nor ends the terminal.
			ended();
		}
		return read;
	}

	@Override
	public void write(byte[] bytes) throws IOException {
		connector.write(bytes);
	}

	@Override
	public void write(String string) throws IOException {
		connector.write(string);
	}

	@Override
	public boolean isConnected() {
		return connector.isConnected();
	}

	@Override
	public void resize(Dimension termWinSize) {
		connector.resize(termWinSize);
	}

	@Override
	public int waitFor() throws InterruptedException {
		return connector.waitFor();
	}

	@Override
	public boolean ready() throws IOException {
		return connector.ready();
	}

	@Override
	@NotNull
	public String getName() {
		String name = connector.getName();
		// The name is declared not null, so a null name from the wrapped connector falls back to
		// "Terminal".
		return name != null ? name : "Terminal";
	}

	@Override
	public void close() {
		try {
			// The finally block makes sure the manager is told even when close throws.
			connector.close();
		} finally {
			ended();
		}
	}

	/**
	 * The terminal is gone: closed, or its output ended. The manager is told once.
	 */
	private void ended() {
		// compareAndSet makes unregister run once, even when a read and close both end the
		// terminal, or close runs twice.
		if (ended.compareAndSet(false, true)) {
			manager.unregister(this);
		}
	}
}
