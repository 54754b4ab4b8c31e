package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.comms.IIncomingAPI;

/**
 * Incoming notices about file editing control.
 */
public interface IClFileEditService extends IIncomingAPI {
	
	/** Notification sent when control was taken away from a participant.
	 */
	void controlRevoked(String fileUri, String participantId);
}
