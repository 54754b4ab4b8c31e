package com.privavik.codetogether.idetoide.comms;

/**
 * Marker interface for the direct incoming API.
 */
public interface IClDirectIncomingAPI extends IClIncomingAPI {

}
