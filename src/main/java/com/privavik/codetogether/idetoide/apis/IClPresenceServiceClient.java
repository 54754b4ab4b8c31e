/*
 * Client side of presence: it receives participant lists, session-state codes and time-limit
 * warnings, records editing activity and locations, and exposes the edit history and participant
 * array. Two nested listener interfaces, each with an add/remove pair, let other code subscribe to
 * edit-history and participant changes.
 */
package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.structs.EditLocation;
import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.idetoide.comms.IClIncomingAPI;
import com.privavik.eclipse.lsp4j.Range;

import java.util.List;

/**
 * This is the client reference for {@link IClPresenceService} API
 * 
 *
 */
public interface IClPresenceServiceClient extends IClIncomingAPI {

	public interface IClEditHistoryListener {
		public void historyChanged(List<EditLocation> locations);
	}
	
	public interface IClParticipantsListener {
		public void participantsChanged(Participant[] participants);
	}

	/**
	 * Takes a raw int, which SessionState.byValue maps to a constant; it returns null for codes
	 * outside 0 to 4.
	 */
	public void sessionStateChanged(int state);

	public Participant getParticipantByID(String participantId);

	public void participantsChanged(Participant[] participants, String[] participantIds);

	public void anonymousTimelimitReached();

	public void registeredTimelimitReached();

	public void timeLimitWarning(String message);

	/**
	 * Unlike timeLimitWarning, this variant carries a title and a timeout in seconds besides the
	 * message.
	 */
	public void timeLimitWarningV2(String title, int timeoutSeconds, String message);

	public void trackEditingActivity( String resource );
	
	public void trackEditingLocation(String path, Range range);
	
	public void trackEditingRemote(String path, Range range);

	public List<EditLocation> getEditHistory();

	public void addEditHistoryListener( IClEditHistoryListener listener );

	public void removeEditHistoryListener( IClEditHistoryListener listener );

	public void addParticipantsListener( IClParticipantsListener listener);
	
	public void removeParticipantsListener( IClParticipantsListener listener );
	
	public Participant[] getParticipants();
}
