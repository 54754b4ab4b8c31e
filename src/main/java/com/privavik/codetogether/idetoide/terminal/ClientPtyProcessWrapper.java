/*
 * Poses as a local pty process so the IDE terminal widget can display a session's shared terminal.
 * Remote output passed to onData is written into a pipe, and the widget reads it back through
 * getInputStream. Keystrokes written to getOutputStream are decoded as UTF-8 and filtered of
 * terminal status replies. They are then sent to the session's terminal service, or turned into a
 * read-write request when the terminal is read-only. The process-lifecycle methods return fixed
 * values, and destroy only closes the two pipe ends.
 */
package com.privavik.codetogether.idetoide.terminal;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.TerminalContext;
import com.privavik.codetogether.idetoide.apis.IClBackendConnection;
import com.privavik.codetogether.idetoide.apis.IClTerminalEventsClient;
import com.privavik.codetogether.idetoide.apis.IClTerminalService;
import com.privavik.codetogether.idetoide.services.ClTerminalEventsClient;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.util.CodeTogetherNotifier;
import com.privavik.codetogether.util.UIUtils;
import com.pty4j.PtyProcess;
import com.pty4j.WinSize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClientPtyProcessWrapper extends PtyProcess {
	
	/**
	 * Matches a cursor position report, ESC [ row ; column R.
	 */
	private static final Pattern ANSI_CURSOR_POSITION_PATTERN = Pattern.compile("\\\u001b\\[\\d+;\\d+R");
	
	/**
	 * Matches the device status reply ESC [0n.
	 */
	private static final Pattern ANSI_TERMINAL_READY_PATTERN = Pattern.compile("\\\u001b\\[0n");
	
	private final ClSession session;
	
	private final PipedInputStream pipedInputStream;
	
	private final PipedOutputStream pipedOutputStream;

	/**
	 * Looked up lazily by getSharedTerminal and cached once the service future has completed.
	 */
	private IClTerminalEventsClient terminalService;

	private final class ClTerminalOutputStream extends OutputStream {
		
		@Override
		public synchronized void write(int b) throws IOException {
			byte[] output = new byte[] {(byte) b};
			write(output, 0, 1);
		}
		
		@Override
	    public synchronized void write(byte[] b, int offset, int length) {
			// Each written chunk is decoded and handled as one string.
			write(new String(b, offset, length, StandardCharsets.UTF_8));
		}

		private void write(String data) {
			if (shouldSkip(data)) {
				return;
			}
			getSharedTerminal().ifPresent(terminal->{
				// Input is dropped silently while the terminal service or the client connection is
				// unavailable.
				if (terminalService == null || session.clientService == null || !session.clientService.isConnected()) {
					return;
				}
				IClBackendConnection connection = session.clientService.getConnection();
				// Without a session team key, the input is dropped and an error is shown
				// asynchronously on the UI thread.
				if (connection.getSessionTeamKey() == null || connection.getSessionTeamKey().isEmpty()) {
					UIUtils.runInUIAsync(()->{
						CodeTogetherNotifier.showError(
								"For security reasons, to use write-access with this Terminal, you must connect via CodeTogether Teams",
								session.project);
					});
					return;
				}
				TerminalContext context = terminal.getContext();
				String participant = session.clientService.getParticipant();
				// Input typed into a read-only terminal is not sent. Instead it asks for
				// read-write access on behalf of this participant.
				if (terminal.getContext().permission == TerminalContext.TerminalPermission.READ_ONLY) {
					if (connection.getSessionTeamKey() != null && !connection.getSessionTeamKey().isEmpty()) {
						terminalService.requestReadWrite(context.id, participant);
					}
				} else {
					// The service is fetched asynchronously, so the data is sent with the team key
					// and terminal id only once the future completes.
					session.clientService.getService(IClTerminalService.class)
						.thenAccept(terminalService->{
							terminalService.sendData(connection.getSessionTeamKey(), context.id, data);
						});
				}
			});
		}

		private boolean shouldSkip(String data) {
			Matcher cursorPositionMatcher = ANSI_CURSOR_POSITION_PATTERN.matcher(data);
			Matcher terminalReadyMatcher = ANSI_TERMINAL_READY_PATTERN.matcher(data);
			// matches() requires the whole chunk to be the reply, so a reply mixed with other text
			// is still forwarded.
			if (cursorPositionMatcher.matches() || terminalReadyMatcher.matches()) {
				return true;
			}
			return false;
		}
	}
	
	public ClientPtyProcessWrapper(ClSession session) {
		this.session = session;
		pipedInputStream = new PipedInputStream();
		pipedOutputStream = new PipedOutputStream();
		try {
			// Connecting makes bytes written by onData readable from getInputStream. If this
			// fails, the error is logged and later writes in onData fail and are logged too.
			pipedOutputStream.connect(pipedInputStream);
		} catch (IOException e) {
			CodeTogetherCore.log(e);
		}
	}

	public void setWinSize(WinSize winSize) {
	}

	public WinSize getWinSize() {
		return null;
	}

	public int getPid() {
		return 0;
	}

	@Override
	public OutputStream getOutputStream() {
		// A fresh stream is returned on every call, but all of them share this wrapper's session
		// and cached service.
		return new ClTerminalOutputStream();
	}

	@Override
	public InputStream getInputStream() {
		return pipedInputStream;
	}

	@Override
	public InputStream getErrorStream() {
		// Each read returns a 0 byte and never signals end of stream.
		return new InputStream() {
			@Override
			public int read() throws IOException {
				return 0;
			}
		};
	}

	@Override
	public int waitFor() {
		return 0;
	}

	@Override
	public int exitValue() {
		return 0;
	}

	@Override
	public void destroy() {
		if (pipedOutputStream != null) {
			try {
				pipedOutputStream.close();
			} catch (IOException e) {
			}
		}
		if (pipedInputStream != null) {
			try {
				pipedInputStream.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public boolean isAlive() {
		// Reports not alive only when some caller frame comes from a file named TerminalUtil.java,
		// and alive in every other case.
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
	    boolean isKillCall = Arrays.stream(elements).anyMatch((t)->{
	        String filename = t.getFileName();
	        if (filename == null) {
	            return false;
	        }
	        return filename.equals("TerminalUtil.java"); //$NON-NLS-1$
	    });
	    if (isKillCall) {
	        return false;
	    }
        return true;
	}

	public void onData(String data) {
		try {
			// The write can block while the pipe's buffer is full, until the terminal side reads
			// from getInputStream.
			this.pipedOutputStream.write(data.getBytes(StandardCharsets.UTF_8));
			this.pipedOutputStream.flush();
		} catch (IOException e) {
			CodeTogetherCore.log(e);
		}
	}
	
	private Optional<ClTerminalEventsClient.ClSharedTerminal> getSharedTerminal() {
		if (terminalService == null) {
			// getNow(null) yields null while the future is pending, so the lookup is retried on
			// the next call.
			terminalService = session.clientService.getService(IClTerminalEventsClient.class).getNow(null);
		}
		if (terminalService != null) {
			return terminalService.getSharedTerminal(this);
		}
		return Optional.empty();
	}

	public boolean isRunning() {
		return true;
	}
}
