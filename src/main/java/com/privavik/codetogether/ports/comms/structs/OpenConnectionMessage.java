package com.privavik.codetogether.ports.comms.structs;

/**
 * A participant's request, as the host receives it, to open a connection to a shared port.
 */
public class OpenConnectionMessage extends PortForwardingMessage {

	private final String connectionInstanceId;
	private final String connectionId;
	private final int portId;

	public OpenConnectionMessage(String connectionInstanceId, String connectionId, int portId) {
		super(PortForwardingMessageCode.OPEN_CONNECTION);
		this.connectionInstanceId = connectionInstanceId;
		this.connectionId = connectionId;
		this.portId = portId;
	}

	/**
	 * @return the id the participant gave the forwarded connection
	 */
	public String getConnectionInstanceId() {
		return connectionInstanceId;
	}

	/**
	 * @return the requesting participant's forwarding connection id, added by the server; empty
	 *         when the frame carried none
	 */
	public String getConnectionId() {
		return connectionId;
	}

	public int getPortId() {
		return portId;
	}
}
