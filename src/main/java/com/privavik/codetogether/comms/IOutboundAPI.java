package com.privavik.codetogether.comms;

/**
 * Marker interface for all outbound API interfaces
 */
public interface IOutboundAPI {

}
