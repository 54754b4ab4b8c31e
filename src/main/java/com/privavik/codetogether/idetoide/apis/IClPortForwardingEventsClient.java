package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.idetoide.comms.IClDirectIncomingAPI;

/**
 * This is a direct incoming API client.
 * 
 */
public interface IClPortForwardingEventsClient extends IClDirectIncomingAPI  {

	/**
	 * Called when ports shared by any participant in this session change.
	 */
	void sharedPortsChanged();
	
}
