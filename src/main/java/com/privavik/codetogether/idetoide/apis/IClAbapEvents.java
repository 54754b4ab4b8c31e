/*
 * Incoming callback that reports, for a file URI, a change to its activateable flag.
 */
package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.idetoide.comms.IClIncomingAPI;

public interface IClAbapEvents extends IClIncomingAPI {
	void fileActivateableChanged(String uri, boolean activateable);
}
