package com.privavik.codetogether.ports.comms.structs;

/**
 * Kinds of frames on the port forwarding websocket. Each frame starts with the code byte of its
 * kind. The heartbeat byte (0x61) is not a code, so heartbeats are never parsed as messages.
 */
public enum PortForwardingMessageCode {

	/** Participant asks the host to connect to a shared port. */
	OPEN_CONNECTION((byte) 0x01),

	/** Either side closed one forwarded connection. */
	CONNECTION_CLOSED((byte) 0x02),

	/** Data from a participant's local client for the host's server. */
	SEND_DATA_TO_HOST((byte) 0x03),

	/** Data from the host's server for a participant's local client. */
	SEND_DATA_TO_CLIENT((byte) 0x04);

	private final byte codeByte;

	private PortForwardingMessageCode(byte codeByte) {
		this.codeByte = codeByte;
	}

	public byte getCodeByte() {
		return codeByte;
	}

	/**
	 * @return the code with the given byte, or null when no code has it
	 */
	public static PortForwardingMessageCode fromCodeByte(byte codeByte) {
		for (PortForwardingMessageCode next : values()) {
			if (next.codeByte == codeByte) {
				return next;
			}
		}
		return null;
	}
}
