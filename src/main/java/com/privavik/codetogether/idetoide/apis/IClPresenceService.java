package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.apis.structs.ParticipantDetails;
import com.privavik.codetogether.idetoide.comms.IClOutboundAPI;

import java.util.concurrent.CompletableFuture;

/**
 * Service that keeps track of participants which are currently part of the
 * session, reached via the outbound API.
 * 
 *
 */
public interface IClPresenceService extends IClOutboundAPI {

	/**
	 * Takes an explicit session id, unlike the client-side getParticipants.
	 */
	public CompletableFuture<Participant[]> getParticipants(String sessionId);

	/**
	 * Registration passes a room id (null for a shared cursor) together with the participant.
	 */
	public void registerParticipant(Participant participant, String roomId);

	public void registerParticipantDetails(Participant participant, ParticipantDetails details);

	/**
	 * The name change is addressed by participant id within the given session.
	 */
	public void updateParticipantName(String participantId, String sessionId, String participantName);
	
}
