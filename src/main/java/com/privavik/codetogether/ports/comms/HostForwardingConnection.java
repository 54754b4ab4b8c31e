/*
 * Connects a session's shared local ports to a remote client over a message channel.
 * setupConnection sends "HOST" plus the connection ID, and onMessage reads payloads as handshake
 * replies until "READY" arrives. After that it decodes each message through
 * PortForwardingIncomingProcessor, with this class supplying decryption, and sends open, close and
 * data messages to the inner forwarding service. Data read from local sockets goes the other way:
 * gzip-compressed, encrypted by the session's process service and framed for the client, addressed
 * through a map from instance ID to client connection ID.
 */
package com.privavik.codetogether.ports.comms;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.ports.HostPortsContainer;
import com.privavik.codetogether.ports.HostPortsContainerManager;
import com.privavik.codetogether.ports.IPortsService;
import com.privavik.codetogether.ports.PortDetail;
import com.privavik.codetogether.ports.comms.structs.CloseConnectionMessage;
import com.privavik.codetogether.ports.comms.structs.OpenConnectionMessage;
import com.privavik.codetogether.ports.comms.structs.PortForwardingIncomingProcessor;
import com.privavik.codetogether.ports.comms.structs.PortForwardingMessage;
import com.privavik.codetogether.ports.comms.structs.PortForwardingMessageCode;
import com.privavik.codetogether.ports.comms.structs.SendDataToHost;
import com.privavik.codetogether.session.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class HostForwardingConnection extends PortsForwardingConnection
		implements PortForwardingIncomingProcessor.IEncryptionHandler {

	private class PortForwardingService extends HostForwardingService {

		public PortForwardingService() throws IOException {
			super();
		}

		/*
		 * Pass along data received from a connection to a local port.
		 * 
		 * MUST implement to relay the data.
		 */
		@Override
		public void relayDataToWebsocket(String connectionInstanceID, ByteBuffer dataToRelay) {
			// Uses the whole backing array, ignoring position and limit, so the buffer passed in
			// must contain exactly the bytes to relay.
			byte[] data = dataToRelay.array();
			try {
				// A third of the input is only a starting capacity; the stream grows if
				// compression saves less.
				ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 3);
				GZIPOutputStream gz = new GZIPOutputStream(out);
				gz.write(data);
				// finish writes the gzip trailer, which must happen before toByteArray or the
				// client gets a truncated stream.
				gz.finish();
				gz.flush();
				gz.close();
				data = out.toByteArray();

				final HostPortsContainer portsContainer = HostPortsContainerManager.getInstance().getFor(session);
				data = portsContainer.getProcessService().encrypt(data);
				// A null from encrypt drops this chunk: it is logged and nothing is sent.
				if (data == null) {
					CodeTogetherCore.log("Encryption data error");
					return;
				}
			} catch (Exception e) {
				CodeTogetherCore.log(e);
				return;
			}

			String connectionId = connectionInstanceToConnectionID.get(connectionInstanceID);

			byte[] connectionIdData = connectionId.getBytes(StandardCharsets.UTF_8);
			byte[] connectionInstanceIDData = connectionInstanceID.getBytes(StandardCharsets.UTF_8);
			// Frame is code byte, instance ID, encrypted payload, client connection ID, with no
			// length fields; e.g. a 16-byte instance ID, 100 payload bytes and an 8-byte
			// connection ID give 1+16+100+8 = 125 bytes.
			ByteBuffer buffer = ByteBuffer
					.allocate(1 + connectionInstanceIDData.length + data.length + connectionIdData.length);
			buffer.put(PortForwardingMessageCode.SEND_DATA_TO_CLIENT.getCodeByte());
			buffer.put(connectionInstanceIDData);
			buffer.put(data);
			buffer.put(connectionIdData);
			// The buffer is exactly full, so compact moves zero bytes and leaves position 0 and
			// limit at capacity, making the whole frame readable as flip would.
			buffer.compact();
			sendMessage(buffer);
		}

		/*
		 * Pass along indication that a connection to a local port was closed.
		 * 
		 * MUST implement to relay the data.
		 */
		@Override
		public void relayClosedToWebsocket(String connectionInstanceID) {
			// Uses the client's connection ID from the map entry, which is dropped here.
			String clientConnectionId = connectionInstanceToConnectionID.remove(connectionInstanceID);
			// With no map entry, for example after onMessage already removed it, the frame is
			// addressed with this connection's own ID.
			if (clientConnectionId == null)
				clientConnectionId = connectionId;
			byte[] connectionIdData = clientConnectionId.getBytes(StandardCharsets.UTF_8);
			byte[] connectionInstanceIDData = connectionInstanceID.getBytes(StandardCharsets.UTF_8);

			ByteBuffer buffer = ByteBuffer.allocate(1 + connectionInstanceIDData.length + connectionIdData.length);
			buffer.put(PortForwardingMessageCode.CONNECTION_CLOSED.getCodeByte());
			buffer.put(connectionInstanceIDData);
			buffer.put(connectionIdData);
			buffer.compact();
			sendMessage(buffer);
		}

	}

	private PortForwardingService fwdService;

	/**
	 * Keys are forwarded-connection instance IDs; values are the client connection IDs placed at
	 * the end of each outgoing frame.
	 */
	private Map<String, String> connectionInstanceToConnectionID = Collections.synchronizedMap(new HashMap<>());
	private Session session;

	public HostForwardingConnection(String connectionId, Session session, IPortsService portsService)
			throws IOException {
		super(portsService, connectionId);
		this.session = session;
		fwdService = new PortForwardingService();
		// The forwarding service is disposed once connectionClosed completes.
		connectionClosed.thenAccept(_void -> fwdService.dispose());
	}

	@Override
	protected void setupConnection() {
		// Handshake frame: the text "HOST" directly followed by the connection ID, with no
		// separator.
		byte[] connectionIDBytes = connectionId.getBytes(StandardCharsets.UTF_8);
		byte[] hostBytes = "HOST".getBytes(StandardCharsets.UTF_8);
		ByteBuffer toSend = ByteBuffer.allocate(hostBytes.length + connectionIDBytes.length);
		toSend = toSend.put(hostBytes);
		toSend = toSend.put(connectionIDBytes);
		toSend.compact();
		sendMessage(toSend);
	}

	@Override
	protected void onMessage(ByteBuffer payload) {
		// Until a READY reply arrives, every payload is read as the handshake response instead of
		// a framed message.
		if (connectionReady) {
			PortForwardingMessage message = PortForwardingIncomingProcessor.process(payload, this);
			if (message == null)
				return;
			try {
				switch (message.getCode()) {
				case OPEN_CONNECTION:
					startConnection((OpenConnectionMessage) message);
					break;
				case CONNECTION_CLOSED:
					CloseConnectionMessage close = (CloseConnectionMessage) message;
					connectionClosed(close);
					connectionInstanceToConnectionID.remove(close.getConnectionInstanceId());
					break;
				case SEND_DATA_TO_HOST:
					SendDataToHost dataToHost = (SendDataToHost) message;
					fwdService.receivedDataFromWebsocket(dataToHost.getForwardedConnectionId(), dataToHost.getData());
					break;
				}
			} catch (Exception e) {
				CodeTogetherCore.log(e);
			}
		} else {
			// Any reply other than READY leaves connectionReady false, and that false completes
			// the readiness future.
			final String response = new String(payload.array(), StandardCharsets.UTF_8);
			if ("READY".equals(response)) {
				connectionReady = true;
				connecting = false;
			}
			connectionReadyFuture.complete(connectionReady);
		}
	}

	/*
	 * Open a connection to a shared local port for the client on the other end
	 * of a websocket.
	 */
	public void startConnection(OpenConnectionMessage message) {
		HostPortsContainer portsContainer = HostPortsContainerManager.getInstance().getFor(session);
		List<PortDetail> sharedPorts = portsContainer.getProcessService().getSharedPorts();
		// Matches the requested port ID against each shared port's local port number; with no
		// match the request is ignored and nothing is recorded.
		PortDetail targetPort = sharedPorts.stream().filter(next -> next.getPort() == message.getPortId()).findAny().orElse(null);
		if (targetPort != null) {
			// Recorded before opening so frames relayed for the new instance can find their client
			// connection ID.
			connectionInstanceToConnectionID.put(message.getConnectionInstanceId(), message.getConnectionId());
			try {
				fwdService.receivedOpenFromWebsocket(message.getConnectionInstanceId(), targetPort);
			} catch (Exception e) {
				CodeTogetherCore.log(e);
			}
		}
	}

	public void connectionClosed(CloseConnectionMessage message) {
		fwdService.receivedCloseFromWebsocket(message.getConnectionInstanceId());
	}

	public void stopPort(PortDetail detail) {
		fwdService.stopPort(detail);
	}

	@Override
	public byte[] decrypt(byte[] data) {
		HostPortsContainer portsContainer = HostPortsContainerManager.getInstance().getFor(session);
		return portsContainer.getProcessService().decrypt(data);
	}

	@Override
	protected boolean shouldReconnect() {
		return HostPortsContainerManager.getInstance().getFor(session).getProcessService().shouldReconnect();
	}

	public boolean isConnected(PortDetail portDetail) {
		return fwdService.isConnected(portDetail);
	}

}
