package com.privavik.codetogether.terminal;

import com.jediterm.terminal.TtyConnector;

/**
 * A session TTY connector that may itself be wrapped by other connectors (e.g. the remote
 * development backend's); it is told the outermost one so that input it injects passes through
 * the whole chain.
 */
public interface ISessionTtyConnector {

	/**
	 * Implementations write injected input through this connector, not their own delegate.
	 */
	void setOutermostConnector(TtyConnector outermostConnector);
}
