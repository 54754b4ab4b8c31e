package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.TerminalContext;
import com.privavik.codetogether.comms.IDirectIncomingAPI;

import java.util.concurrent.CompletableFuture;

/**
 * Direct incoming API for terminals shared from this side.
 */
public interface IRemoteTerminalService extends IDirectIncomingAPI {
	
	public TerminalContext[] getTerminalContexts();
	
	/**
	 * Completes true when the user is granted write access to the terminal.
	 */
	public CompletableFuture<Boolean> requestReadWrite(String terminal_id, String user_uid);
	
	/**
	 * Terminal input travels as text, together with the session team key.
	 */
	public void sendData(String sessionTeamKey, String terminalId, String data);

}
