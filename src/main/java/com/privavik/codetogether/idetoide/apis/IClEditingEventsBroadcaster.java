/*
 * Outbound interface with no methods of its own; ClServices uses it as the editing_events service
 * type.
 */
package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.idetoide.comms.IClOutboundAPI;

public interface IClEditingEventsBroadcaster extends IClOutboundAPI {
	
}
