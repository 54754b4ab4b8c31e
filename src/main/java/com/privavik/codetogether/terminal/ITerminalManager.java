package com.privavik.codetogether.terminal;

import com.privavik.codetogether.apis.structs.TerminalContext;

import java.util.concurrent.CompletableFuture;

/**
 * The terminals of a session as the presence view sees them: the host's own terminals on the
 * host, the mirrored host terminals on a participant.
 */
public interface ITerminalManager {

	/**
	 * The known terminals; on the host this includes terminals that are not shared.
	 */
	TerminalContext[] getTerminalContexts();

	/**
	 * Asks for write access to a terminal on behalf of a participant. On the host the future
	 * completes with the host's answer.
	 */
	CompletableFuture<Boolean> requestReadWrite(String terminalId, String participant);

	/**
	 * Stops sharing the terminal with the participants; the terminal itself stays open.
	 */
	void stopSharing(String terminalId);

	/**
	 * Shows the terminal's tab in the Terminal tool window.
	 */
	void focus(String terminalId);

	/**
	 * The listener is called on each change to the set of terminals or to one terminal's title,
	 * permission, sharing or active tab.
	 */
	void addTerminalListener(ITerminalListener listener);

	/**
	 * The listener gets no further notifications after this.
	 */
	void removeTerminalListener(ITerminalListener listener);
}
