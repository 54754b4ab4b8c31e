/*
 * Incoming callbacks for a console's life cycle, each keyed by console id: creation, output,
 * termination, closing and clearing.
 */
package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.idetoide.comms.IClDirectIncomingAPI;

public interface IClConsoleServiceClient extends IClDirectIncomingAPI {
	void consoleOutputReceived(String id, String text);
	
	void consoleCreated(String id, String title);
	
	void consoleTerminated(String id);
	
	void consoleClosed(String id);
	
	void consoleCleared(String id);
}
