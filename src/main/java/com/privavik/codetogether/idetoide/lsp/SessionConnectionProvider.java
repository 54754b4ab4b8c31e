/*
 * Bridges an lsp4intellij stream connection to a session's language-server handler. Messages from
 * the handler get a Content-Length header and go into a pipe, whose read end is the input stream.
 * Writes to the output stream are turned into strings and sent to the handler, and header chunks
 * are dropped. start builds the pipe, handler and output together, and a session listener closes
 * them when the session ends. The shared lock guards both streams across these threads.
 */
package com.privavik.codetogether.idetoide.lsp;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.idetoide.apis.SessionState;
import com.privavik.codetogether.idetoide.comms.ClBackendConnection;
import com.privavik.codetogether.idetoide.comms.LanguageServerHandler;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.wso2.lsp4intellij.client.connection.StreamConnectionProvider;
import org.wso2.lsp4intellij.requests.Timeout;
import org.wso2.lsp4intellij.requests.Timeouts;

public class SessionConnectionProvider implements StreamConnectionProvider {

	private final ClSession session;
	private PipedInputStream input;
	private OutputStream output;
	private LanguageServerHandler lspHandler;

	private final Object lock = new Object();

	public SessionConnectionProvider(@NotNull ClSession session) {
		this.session = session;

		// modify the behavior of some LSP requests (more like a hack, modification of
		// the property object would be best)
		Timeout.getTimeouts().put(Timeouts.COMPLETION, 10000);
		// These entries change the shared lsp4intellij timeout table, so they affect every
		// connection and not just this provider.
		Timeout.getTimeouts().put(Timeouts.CODEACTION, 10000);
		Timeout.getTimeouts().put(Timeouts.DEFINITION, 5000);
		Timeout.getTimeouts().put(Timeouts.FORMATTING, 10000);
		Timeout.getTimeouts().put(Timeouts.HOVER, 5000);
		Timeout.getTimeouts().put(Timeouts.REFERENCES, 10000);
	}

	@Override
	public void start() throws IOException {
		// A ready handler means the streams are already set up, so a repeat call leaves them
		// untouched.
		if (lspHandler != null && lspHandler.isReady()) {
			return;
		}

		synchronized (lock) {
			// Connecting the pipe makes every byte written to responseOutput readable from input.
			input = new PipedInputStream();
			PipedOutputStream responseOutput = new PipedOutputStream(input);

			// join blocks until the handler exists. The callback writes only while both streams
			// are set, so responses arriving after the session-end cleanup are ignored.
			lspHandler = ((ClBackendConnection) session.clientService.getConnection()).createLSPHandler(session,
				response -> {
					synchronized (lock) {
						if (input == null || output == null) {
							return;
						}
						try {
							// to formalize the LSPConnection, we have to prepend the content with a header
							// which contains the number of bytes that follow immediately.
							byte[] responseBytes = response.getBytes(StandardCharsets.UTF_8);
							// The length counts UTF-8 bytes, not characters. For example, the
							// response {"a":"é"} is 9 characters but 10 bytes, so it is framed as
							// "Content-Length: 10\n\n" followed by the body.
							responseOutput.write(("Content-Length: " + responseBytes.length).getBytes(StandardCharsets.UTF_8));
							responseOutput.write("\n".getBytes()); //$NON-NLS-1$
							responseOutput.write("\n".getBytes()); //$NON-NLS-1$
							responseOutput.write(responseBytes);
							responseOutput.flush();
						} catch (IOException e) {
							CodeTogetherCore.log(e);
						}
					}
				}).join();

			// Each write call is forwarded as one whole message string, so the handler receives
			// bodies rather than a byte stream.
			output = new OutputStream() {
				// Single-byte writes are dropped.
				@Override
				public synchronized void write(int b) {
					// not implemented on purpose
				}

				@Override
				public synchronized void write(byte[] b, int off, int len) {
					String message = new String(b, StandardCharsets.UTF_8);
					// Chunks that start with the header are filtered out, so only message bodies
					// reach the handler.
					if (!message.startsWith("Content-Length: ")) {
						lspHandler.sendMessage(message);
					}
				}

				@Override
				public void write(@NotNull byte[] b) {
					// Delegates so that whole-array writes pass through the same header filter.
					write(b, 0, b.length);
				}
			};

			// On ENDED the streams are closed and nulled under the lock, so the getters return
			// null. A stream is nulled only when its close succeeds.
			ClSessionManager.getInstance().addClientListener(session.uuid, state -> {
				if (state == SessionState.ENDED) {
					synchronized (lock) {
						if (input != null) {
							try {
								input.close();
								input = null;
							} catch (IOException e) {
								CodeTogetherCore.log(e);
							}
						}
						if (output != null) {
							try {
								output.close();
								output = null;
							} catch (IOException e) {
								CodeTogetherCore.log(e);
							}
						}
						try {
							responseOutput.close();
						} catch (IOException e) {
							CodeTogetherCore.log(e);
						}
					}
				}
			});
		}

	}

	@Nullable
	@Override
	public InputStream getInputStream() {
		// Locking ensures readers see the streams that start or the end listener last set.
		synchronized (lock) {
			return input;
		}
	}

	@Nullable
	@Override
	public OutputStream getOutputStream() {
		synchronized (lock) {
			return output;
		}
	}

	/**
	 * Teardown is left to the session-end listener, so stop does nothing.
	 */
	@Override
	public void stop() {
	}

	@Override
	public boolean equals(Object obj) {
		// Two providers are equal when they serve the same session uuid, and hashCode uses that
		// uuid too.
		if (obj instanceof SessionConnectionProvider) {
			SessionConnectionProvider oProvider = (SessionConnectionProvider) obj;
			return session.uuid.equals(oProvider.session.uuid);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(session.uuid);
	}
}
