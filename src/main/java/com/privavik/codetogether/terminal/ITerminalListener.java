package com.privavik.codetogether.terminal;

/**
 * Told whenever the set of terminals, or the state of one of them (title, permission, sharing,
 * active tab), changes.
 */
@FunctionalInterface
public interface ITerminalListener {

	/**
	 * No argument says what changed, so a listener must re-read the contexts.
	 */
	void terminalContextsChanged();
}
