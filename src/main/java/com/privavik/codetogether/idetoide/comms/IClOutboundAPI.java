package com.privavik.codetogether.idetoide.comms;

/**
 * Marker interface for the client-to-backend API.
 *
 * The JsonRpc messages must be encrypted before being sent or decrypted before
 * being processed.
 */
public interface IClOutboundAPI {

}
