package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.structs.JoinResult;
import com.privavik.codetogether.apis.structs.SessionDetails;
import com.privavik.codetogether.idetoide.comms.IClOutboundAPI;

import java.util.concurrent.CompletableFuture;

/**
 * Session service providing session joining and session details to the client.
 * 
 *
 */
public interface IClSessionService extends IClOutboundAPI {

	/**
	 * Joining needs the session id, a display name and a signature (the session id, encrypted when
	 * the session is end-to-end); the result arrives as JoinResult.
	 */
	public CompletableFuture<JoinResult> joinSession(String sessionId, String displayName, String signature);

	public CompletableFuture<SessionDetails> getSessionDetails();

}
