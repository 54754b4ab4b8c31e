package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.structs.TerminalContext;
import com.privavik.codetogether.idetoide.comms.IClOutboundAPI;

import java.util.concurrent.CompletableFuture;

public interface IClTerminalService extends IClOutboundAPI {

	/**
	 * Lists the shared terminals with their permission contexts.
	 */
	public CompletableFuture<TerminalContext[]> getTerminalContexts();
	
	/**
	 * The future completes with whether write access was granted.
	 */
	public CompletableFuture<Boolean> requestReadWrite( String terminalId, String participantId );
	
	/**
	 * Sends input text to the terminal, together with the session team key.
	 */
	public void sendData( String sessionTeamKey, String terminalId, String data );	
}
