/*
 * Receives session, participant, time-limit and editing-activity calls, and answers participant
 * and edit-history queries. It exposes add/remove pairs for the two nested listener interfaces.
 * Services binds it to PresenceService at "/services/presence".
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.EditLocation;
import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.comms.IIncomingAPI;
import com.privavik.eclipse.lsp4j.Range;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface IPresenceService extends IIncomingAPI {
	
	public void sessionStateChanged(boolean active);
	
	public void sessionExpired();

	/**
	 * Takes the entries to update and the uids to drop in one call, whereas IParticipantsListener
	 * receives a single array of participants.
	 */
	public void participantsChanged(Participant[] toUpdate, String[] droppedUids);

	public void addParticipantsListener(IParticipantsListener listener);
	
	public void removeParticipantsListener(IParticipantsListener listener);

	public Participant[] getParticipants();
	
	public Participant getParticipantByID(String uid);

	public void registerParticipant(Participant participant);
	
	public CompletableFuture<Void> updateParticipantName(String id, String sessionId, String name);
	
	public void trackEdittingActivity(String file);
	
	public void trackEdittingLocation(String file, Range selection);
	
	public List<EditLocation> getEditHistory();
	
	public void addEditHistoryListener(IEditHistoryListener l);
	
	public void removeEditHistoryListener(IEditHistoryListener l);

	public void anonymousTimelimitReached();
	
	public void registeredTimelimitReached();
	
	public void timeLimitWarning(String since_launch_ts);
	
	/**
	 * Carries the same since_launch_ts string as timeLimitWarning, plus a bundle id and a topic.
	 */
	public void timeLimitWarningV2(String since_launch_ts, int bundle_id, String topic);

	public static interface IParticipantsListener {
		public void participantsChanged(Participant[] participants);
	}
	
	public static interface IEditHistoryListener {
		public void historyChanged(List<EditLocation> uris);
	}
}
