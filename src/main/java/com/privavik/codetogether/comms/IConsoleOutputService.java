/*
 * Outbound API for creating, writing to, closing and terminating consoles identified by string
 * ids.
 */
package com.privavik.codetogether.comms;

public interface IConsoleOutputService extends IOutboundAPI {

	void createConsole(String consoleId, String title);

	void consoleOutput(String consoleId, String text);

	void closeConsole(String consoleId);

	void terminateConsole(String consoleId);

	void clear();

}
