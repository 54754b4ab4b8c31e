package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.AuthorizeJoinResult;
import com.privavik.codetogether.apis.structs.ConnectionSetupResult;
import com.privavik.codetogether.apis.structs.HostIdentity;
import com.privavik.codetogether.apis.structs.JoinResult;
import com.privavik.codetogether.apis.structs.ServerUnavailableData;
import com.privavik.codetogether.comms.IDirectIncomingAPI;

import java.util.concurrent.CompletableFuture;

/**
 * This is the first API that we call after establishing
 * the connection with the host.
 * 
 * The clients should put a timeout on these
 * APIs given the fact that they will fail when the connection
 * with the host is dropped.
 */
public interface ISessionService extends IDirectIncomingAPI {
	/**
	 * Bit flags, so several license problems can be combined in one value.
	 */
	public static final int INVALID_LICENSE = 0x1;
	public static final int LICENSE_EXPIRED = 0x2;
	
	/**
	 * Authorizes joining the session identified by the given session code.
	 */
	CompletableFuture<AuthorizeJoinResult> authorizeJoin(String session_code);
	
	/**
	 * Tells the host that the joining client is an older version.
	 */
	CompletableFuture<Void> notifyHostOldClient();
	/**
	 * Asks the client to authorize himself to join the session.
	 */
	CompletableFuture<JoinResult> joinSession(String uuid, final String participantName, final String signature);
	
	/**
	 * Establish a connection to the server and return the 
	 * corresponding collab server address.
	 */
	CompletableFuture<ConnectionSetupResult> setupConnection();
	
	/**
	 * Server calls this method when it becomes unavailable.
	 */
	CompletableFuture<Void> serverUnavailable(int timeout, ServerUnavailableData server_reply);
	
	/**
	 * verify that the host is really who he says he is
	 */
	public CompletableFuture<HostIdentity> identifyHost();
	
	
	/**
	 * Verify that the user belongs to a specific team.
	 * If true, return the team domain.
	 */
	CompletableFuture<String> verifyTeamMembership(String team_id);
}
