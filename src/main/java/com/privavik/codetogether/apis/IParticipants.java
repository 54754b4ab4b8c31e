/*
 * Declares participant operations that all return CompletableFutures except registerParticipant.
 * Services registers the interface as participants with no implementation class and no generic
 * path, so getPath yields "/services/participants".
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.comms.IOutboundAPI;

import java.util.concurrent.CompletableFuture;

public interface IParticipants extends IOutboundAPI {

	public CompletableFuture<Integer> getNumberOfParticipant(String for_uid);
	
	public CompletableFuture<Participant[]> getParticipants(String for_uid);
	
	public CompletableFuture<Void> grantControl(Participant participant);
	
	public CompletableFuture<Void> revokeControl(String uid);
	
	public CompletableFuture<Void> notifyAboutEnd(String uid);
	
	/**
	 * This is the only operation here that returns void, so the caller gets no completion or
	 * failure signal back.
	 */
	public void registerParticipant(Participant participant);
	
	public CompletableFuture<Void> updateParticipantName(String id, String sessionId, String name);
	
}
