package com.privavik.codetogether.ports.comms.structs;

/**
 * JSON body of an OPEN_CONNECTION frame sent by a participant.
 */
public class OpenConnectionPayload {

	/** The host's port to connect to. */
	public int portId;

	/** The participant's 16-character connection instance id. */
	public String requestId;
}
