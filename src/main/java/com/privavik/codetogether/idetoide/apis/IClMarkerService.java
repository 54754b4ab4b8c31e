/*
 * Declares no methods of its own and only extends IClOutboundAPI.
 */
package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.idetoide.comms.IClOutboundAPI;

public interface IClMarkerService extends IClOutboundAPI {
	
}
