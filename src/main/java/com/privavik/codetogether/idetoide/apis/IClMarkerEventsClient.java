package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.idetoide.comms.IClIncomingAPI;

public interface IClMarkerEventsClient extends IClIncomingAPI {

	/**
	 * Markers arrive as raw JSON text and are grouped by resource and owner.
	 */
	public void setMarkers( String resource, String owner, String markersJSON);

	public Participant getParticipant();
}
