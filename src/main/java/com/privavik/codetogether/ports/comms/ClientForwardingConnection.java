/*
 * Runs the client end of port forwarding over a message connection. It sends a handshake made of
 * "CLIENT" followed by the connection id, and it treats the connection as ready only after a
 * "READY" reply. After that, the inner forwarding service turns local socket events into framed
 * messages: one code byte, then the payload. Incoming frames are decoded with this object as the
 * decryption handler and passed on to that service. The process service supplies the encryption
 * and the list of shared ports, and the forwarding service is disposed once the connection closes.
 */
package com.privavik.codetogether.ports.comms;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.idetoide.ports.ClPortsContainerManager;
import com.privavik.codetogether.idetoide.ports.ClProcessService;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.ports.PortDetail;
import com.privavik.codetogether.ports.comms.structs.CloseConnectionMessage;
import com.privavik.codetogether.ports.comms.structs.OpenConnectionPayload;
import com.privavik.codetogether.ports.comms.structs.PortForwardingIncomingProcessor;
import com.privavik.codetogether.ports.comms.structs.PortForwardingMessage;
import com.privavik.codetogether.ports.comms.structs.PortForwardingMessageCode;
import com.privavik.codetogether.ports.comms.structs.SendDataToClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public class ClientForwardingConnection extends PortsForwardingConnection implements PortForwardingIncomingProcessor.IEncryptionHandler {
    private PortForwardingService fwdService;
    private final ClProcessService processService;
    private ClSession clSession;
    
    /**
     * Non-static, so it can reach the outer processService and the outer sendMessage.
     */
    public class PortForwardingService extends ClientForwardingService {

        public PortForwardingService() throws IOException {
            // Uses the outer processService, which the outer constructor must set before it
            // creates this object; otherwise null would be passed.
            super(processService);
        }

        @Override
        public void relayOpenToWebsocket(String connectionInstanceID, PortDetail portDetail) {
            // Open frame: the OPEN_CONNECTION byte followed by UTF-8 JSON that carries the port
            // and the connection instance id as requestId.
            OpenConnectionPayload connectionPayload = new OpenConnectionPayload();
            connectionPayload.portId = portDetail.getPort();
            connectionPayload.requestId = connectionInstanceID;
            
            byte[] payload = JsonUtil.toJson(connectionPayload).getBytes(StandardCharsets.UTF_8);
            ByteBuffer buffer = ByteBuffer.allocate(1 + payload.length);
            buffer.put(PortForwardingMessageCode.OPEN_CONNECTION.getCodeByte());
            buffer.put(payload);
            buffer.compact();
            sendMessage(buffer);
        }
        
        @Override
        public void relayDataToWebsocket(String connectionInstanceID, ByteBuffer dataToRelay) {
            // take the backing byte array
            byte[] data = dataToRelay.array();
            
            // compress the data
            try {
                // Outgoing data is gzipped and then encrypted. If encryption returns null or any
                // step throws, the chunk is dropped without sending. The size passed here is only
                // a starting capacity.
                ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 3);
                GZIPOutputStream gz = new GZIPOutputStream(out);
                gz.write(data);
                gz.finish();
                gz.flush();
                gz.close();
                data = out.toByteArray();
                
                // encrypt it for transit
                byte[] encrypt = processService.encrypt(data);
                if (null == encrypt) {
                    CodeTogetherCore.log("Encryption data error");
                    return;
                }
                
                data = encrypt;
            } catch (Exception e) {
                CodeTogetherCore.log(e);
                return;
            }

            byte[] connectionInstanceIDData = connectionInstanceID.getBytes(StandardCharsets.UTF_8);
            // Data frame: the code byte, then the id bytes, then the encrypted bytes, with no
            // separator or length field between them.
            ByteBuffer buffer = ByteBuffer.allocate(1 + connectionInstanceIDData.length + data.length);
            buffer.put(PortForwardingMessageCode.SEND_DATA_TO_HOST.getCodeByte());
            buffer.put(connectionInstanceIDData);
            buffer.put(data);
            buffer.compact();
            sendMessage(buffer);
        }

        @Override
        public void relayClosedToWebsocket(String connectionInstanceID) {
            byte[] connectionInstanceIDData = connectionInstanceID.getBytes(StandardCharsets.UTF_8);
            // Close frame: the CONNECTION_CLOSED byte followed by the UTF-8 connection instance
            // id.
            ByteBuffer buffer = ByteBuffer.allocate(1 + connectionInstanceIDData.length);
            buffer.put(PortForwardingMessageCode.CONNECTION_CLOSED.getCodeByte());
            buffer.put(connectionInstanceIDData);
            buffer.compact();
            sendMessage(buffer);
        }
    }

    public ClientForwardingConnection(String connectionId, ClSession clSession) throws IOException {
        // The same process service is looked up twice, once for the superclass and once for this
        // class's field.
        super(ClPortsContainerManager.getInstance().getFor(clSession).getProcessService(), connectionId);
        this.clSession = clSession;
        processService = ClPortsContainerManager.getInstance().getFor(clSession).getProcessService();
        fwdService = new PortForwardingService();
        // Ties the forwarding service's lifetime to the connection, disposing it when
        // connectionClosed completes.
        connectionClosed.thenAccept(v -> {
            fwdService.dispose();
        });
    }

    @Override
	protected void setupConnection() {
		// Handshake payload is the bytes of "CLIENT" followed directly by the connection id.
		byte[] connectionIDBytes = connectionId.getBytes(StandardCharsets.UTF_8);
		byte[] hostBytes = ("CLIENT").getBytes(StandardCharsets.UTF_8);
		ByteBuffer toSend = ByteBuffer.allocate(hostBytes.length + connectionIDBytes.length);
		toSend = toSend.put(hostBytes);
		toSend = toSend.put(connectionIDBytes);
		toSend.compact();
		sendMessage(toSend);
	}

	@Override
	protected void onMessage(ByteBuffer payload) {
		// Before readiness, any reply completes the ready future, with true only for an exact
		// "READY" and false otherwise.
		if (connectionReady) {
			PortForwardingMessage message = PortForwardingIncomingProcessor.process(payload, this);
			// Frames that the processor cannot decode are ignored.
			if (null == message) {
				return;
			}
			try {
				// Only close and data frames are acted on; other codes are ignored.
				switch (message.getCode()) {
				case CONNECTION_CLOSED:
					CloseConnectionMessage close = (CloseConnectionMessage) message;
					fwdService.receivedCloseFromWebsocket(close.getConnectionInstanceId());
					break;
				case SEND_DATA_TO_CLIENT:
					SendDataToClient dataToClient = (SendDataToClient) message;
					fwdService.receivedDataFromWebsocket(dataToClient.getForwardedConnectionId(), dataToClient.getData());
					break;
				default:
					break;
				}
			} catch (Exception e) {
				CodeTogetherCore.log(e);
			}
			
		} else {
            String response = new String(payload.array(), StandardCharsets.UTF_8);
            if ("READY".equals(response)) {
            	connectionReady = true;
            	connecting = false;
            }
            connectionReadyFuture.complete(connectionReady);
		}
	}

    @Override
    public synchronized void disconnect() {
    	// Each shared port is stopped in turn, and a failure on one is logged so the rest are
    	// still stopped before the base disconnect runs.
    	for (PortDetail nextDetail : processService.getSharedProcessList()) {
    		try {
    			stopPort(nextDetail);
    		} catch(Exception e) {
    			CodeTogetherCore.log(e);
    		}
    	}
    	super.disconnect();
    }
    
    public void startPort(PortDetail detail) throws IOException {
    	// Does nothing while not connected, while stopPort always runs.
    	if(isConnected()) {
    		fwdService.startListening(detail);
    	}
    }
    
    public void stopPort(PortDetail detail) throws IOException {
    	fwdService.stopListening(detail);
    }

    @Override
    public byte[] decrypt(byte[] data) {
        return processService.decrypt(data);
    }
    
    @Override
    protected boolean shouldReconnect() {
    	// This client connection never reconnects by itself.
    	return false;
    };
}
