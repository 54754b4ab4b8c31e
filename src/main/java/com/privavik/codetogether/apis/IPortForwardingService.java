/*
 * Sends one outbound change notification with no payload, served at "/services/generic".
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.comms.IOutboundAPI;

public interface IPortForwardingService extends IOutboundAPI {

	void sharedPortsChanged();
	
}
