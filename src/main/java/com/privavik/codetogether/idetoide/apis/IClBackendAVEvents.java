/*
 * Incoming callback type that combines the incoming-API marker with the backend AV event methods,
 * adding none of its own.
 */
package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.IBackendAVEvents;
import com.privavik.codetogether.idetoide.comms.IClIncomingAPI;

public interface IClBackendAVEvents extends IClIncomingAPI, IBackendAVEvents{
	
}
