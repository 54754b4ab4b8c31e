package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.idetoide.comms.IClIncomingAPI;

public interface IClMarkerEventsClient extends IClIncomingAPI {

	/**
	 * Markers arrive as raw JSON text and are grouped by owner and resource.
	 */
	public void setMarkers( String owner, String resource, String markersJSON);

	public Participant getParticipant();
}
