/*
 * Outbound event that publishes one owner's markers for a resource, passed as a single string.
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.comms.IOutboundAPI;

public interface IMarkerEvents extends IOutboundAPI {
	void setMarkers(String resource, String owner, String markers);
}
