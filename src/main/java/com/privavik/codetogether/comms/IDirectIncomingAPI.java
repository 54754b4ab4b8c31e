package com.privavik.codetogether.comms;

/**
 * Marker interface for direct incoming APIs.
 */
public interface IDirectIncomingAPI extends IIncomingAPI {

}
