package com.privavik.codetogether.ports.comms.structs;

/**
 * A parsed frame of the port forwarding websocket; {@link #getCode()} tells which subclass it is.
 */
public abstract class PortForwardingMessage {

	private final PortForwardingMessageCode code;

	protected PortForwardingMessage(PortForwardingMessageCode code) {
		this.code = code;
	}

	public PortForwardingMessageCode getCode() {
		return code;
	}
}
