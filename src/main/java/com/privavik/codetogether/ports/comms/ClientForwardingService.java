package com.privavik.codetogether.ports.comms;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.comms.RpcWorkerPool;
import com.privavik.codetogether.idetoide.ports.ClProcessService;
import com.privavik.codetogether.ports.PortDetail;
import com.privavik.codetogether.util.RandomString;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread that observes data ports and listens for new connections to those
 * ports. Works both ways. Relays connected sockets to the client via a server
 * connection provided by the implementations of abstract methods.
 */
abstract public class ClientForwardingService extends Thread {

	/**
	 * Number of end-of-stream reads, on connections that closed before sending any data, after
	 * which the listener is rebound. Set by the codetogether.max.negativeones.before.relisten
	 * system property; defaults to 5.
	 */
	public static final int MAX_NEGATIVEONE_READS_BEFORE_RELISTEN = Integer
			.getInteger("codetogether.max.negativeones.before.relisten", 5);

	final Selector selector;

	final Map<PortDetail, ServerSocketChannel> listeningPorts = Collections.synchronizedMap(new HashMap<>());

	final Map<PortDetail, AtomicInteger> listeningPortsFailureCount = Collections.synchronizedMap(new HashMap<>());

	final Map<ServerSocketChannel, PortDetail> listeningPortsByServer = Collections
			.synchronizedMap(new WeakHashMap<>());

	final Map<String, ForwardedConnectionInstance> activeFwds = Collections.synchronizedMap(new HashMap<>());

	final Map<SocketChannel, ForwardedConnectionInstance> activeFwdsByChannel = Collections
			.synchronizedMap(new WeakHashMap<>());

	private RandomString randomString = new RandomString(16);

	private ClProcessService processService;

	private boolean shouldStop = false;

	/**
	 * The selector is opened before start() so the run loop never sees it unset. The thread is a
	 * daemon, so it does not keep the JVM alive.
	 */
	public ClientForwardingService(ClProcessService processService) throws IOException {
		super("Forwarding Service");
		this.processService = processService;
		setDaemon(true);
		selector = Selector.open();
		start();
	}

	/*
	 * Setup the NIO channel to listen for incoming connections to the indicated
	 * port.
	 */
	public void startListening(PortDetail forwardedPort) throws IOException {
		int localPort = forwardedPort.getPort();
		ServerSocketChannel serverSocket = ServerSocketChannel.open();
		// Probes upward from the requested port until it finds one that nothing answers on and
		// that can be bound. For example, if 8080 is busy, 8081 is tried. The exposed port may
		// therefore differ from the forwarded port.
		while (true) {
			if (isOpen(localPort)) {
				localPort++;
				continue;
			}
			try {
				InetSocketAddress local = new InetSocketAddress("localhost", localPort);
				serverSocket.bind(local);
			} catch (Exception e) {
				localPort++;
				continue;
			}
			// if it got here we successfully bound to a port
			break;
		}
		forwardedPort.setExposedPort(localPort);
		if (CodeTogetherCore.DEBUG_TRACE_FWD)
			System.out.println("--- SETUP FORWARDING " + localPort + " for " + forwardedPort.getPort());
		serverSocket.configureBlocking(false);
		// register() can block while the selector sits in select(), so the selector is woken
		// before and after registering.
		selector.wakeup();
		serverSocket.register(selector, SelectionKey.OP_ACCEPT);
		selector.wakeup();

		// Maps are filled only after registration. accept() closes any connection whose server is
		// not yet in listeningPortsByServer.
		listeningPorts.put(forwardedPort, serverSocket);
		listeningPortsFailureCount.put(forwardedPort, new AtomicInteger(0));
		listeningPortsByServer.put(serverSocket, forwardedPort);
	}

	/**
	 * True only when something on localhost accepts a connection on the port.
	 */
	private boolean isOpen(int port) {
		try {
			Socket s = null;
			try {
				s = new Socket("localhost", port);
			} finally {
				if (s != null) {
					s.close();
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/* Close the channel. */
	public void stopListening(PortDetail forwardedPort) throws IOException {
		// Removing the entry first makes a second call for the same port a no-op.
		ServerSocketChannel serverSocket = listeningPorts.remove(forwardedPort);
		if (serverSocket != null) {
			listeningPortsFailureCount.remove(forwardedPort);

			serverSocket.close();
			selector.wakeup();

			// Iterates over a copy because closeChannel removes entries from activeFwds.
			for (ForwardedConnectionInstance next : new ArrayList<>(activeFwds.values())) {
				if (!next.port.equals(forwardedPort)) {
					continue;
				}
				synchronized (next) {
					closeChannel(next);
				}
			}

		}
	}

	/**
	 * Rebinds the same exposed port so clients keep the address they were given. Rebinding runs on
	 * the worker pool because it retries every 100ms until the bind succeeds.
	 */
	private void restartListeningOn(ForwardedConnectionInstance handle) throws IOException {
		PortDetail port = handle.port;
		int exposedPort = port.getExposedPort();
		ServerSocketChannel originalServerSocket = listeningPorts.remove(port);
		if (originalServerSocket == null)
			return;
		originalServerSocket.close();
		RpcWorkerPool.getInstance().add(() -> {
			try {
				ServerSocketChannel serverSocket = ServerSocketChannel.open();
				while (true) {
					try {
						InetSocketAddress local = new InetSocketAddress("localhost", exposedPort);
						serverSocket.bind(local);
					} catch (Exception e) {
						// if it disappeared out from underneath us,
						// just retry
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							// who cares?
						}
						continue;
					}
					// if it got here we successfully bound to a port
					break;
				}
				if (CodeTogetherCore.DEBUG_TRACE_FWD)
					System.out.println("--- RESTART FORWARDING " + exposedPort + " for " + port.getPort());
				serverSocket.configureBlocking(false);
				selector.wakeup();
				serverSocket.register(selector, SelectionKey.OP_ACCEPT);
				selector.wakeup();

				listeningPorts.put(port, serverSocket);
				listeningPortsFailureCount.put(port, new AtomicInteger(0));
				listeningPortsByServer.put(serverSocket, port);
			} catch (Exception e) {
				CodeTogetherCore.log(e);
			}
		});

	}

	/* Release all ports and resources. */
	public void dispose() {
		List<PortDetail> toDispose;
		// Iterating a synchronized map's key set requires holding the map's lock.
		synchronized (listeningPorts) {
			toDispose = new ArrayList<>(listeningPorts.keySet());
		}
		for (PortDetail next : toDispose) {
			try {
				stopListening(next);
			} catch (Exception  e) {
				CodeTogetherCore.log(e);
			}
		}

		// Set only after all ports are released. The run loop notices it within one 50ms select.
		shouldStop = true;
		try {
			selector.close();
		} catch (Throwable t) {
			CodeTogetherCore.log(t);
		}
	}

	/*
	 * Pass along data sent from a client on the other end of a websocket.
	 * 
	 * Call in a worker pool thread rather than the NIO thread.
	 */
	public void receivedDataFromWebsocket(String connectionInstanceID, ByteBuffer dataToSend) throws IOException {
		// use intermediate object so we don't hold lock on map
		ForwardedConnectionInstance handle = activeFwds.get(connectionInstanceID);
		if (handle == null) {
			// assume active connection was closed down
			return;
		}
		// Shares the handle lock with the NIO thread. While the socket is not writeable, data is
		// only queued until OP_WRITE fires.
		synchronized (handle) {
			handle.dataToSend.add(dataToSend);
			if (handle.isWriteable) {
				writeByteBuffer(handle);
			}
		}

	}

	/*
	 * Pass along indication that the client on the other end of a websocket
	 * closed the connection.
	 * 
	 * Call in a worker pool thread rather than the NIO thread.
	 */
	public void receivedCloseFromWebsocket(String connectionInstanceID) {
		// use intermediate object so we don't hold lock on map
		ForwardedConnectionInstance handle = activeFwds.get(connectionInstanceID);
		if (handle == null) {
			// assume active connection already closed down
			return;
		}
		// no need to remove from active connections, closeChanel will do that
		synchronized (handle) {
			try {
				closeChannel(handle);
			} catch (Exception e) {
				CodeTogetherCore.log(e);
			}
		}

	}

	/*
	 * Pass along indication that the client on the other end of a websocket
	 * connected to a local port
	 * 
	 * MUST implement to relay the data.
	 */
	public abstract void relayOpenToWebsocket(String connectionInstanceID, PortDetail port);

	/*
	 * Pass along data received from a connection to a local port.
	 * 
	 * MUST implement to relay the data.
	 */
	public abstract void relayDataToWebsocket(String connectionInstanceID, ByteBuffer dataToRelay);

	/*
	 * Pass along indication that a connection to a local port was closed.
	 * 
	 * MUST implement to relay the data.
	 */
	public abstract void relayClosedToWebsocket(String connectionInstanceID);

	@Override
	public void run() {
		while (true) {
			try {
				// The 50ms select timeout bounds how long shutdown takes to be seen.
				if (shouldStop || selector == null || !selector.isOpen()) {
					return;
				}

				selector.select(50);
				if (shouldStop || selector == null || !selector.isOpen()) {
					return;
				}
				Set<SelectionKey> selectionKeys = selector.selectedKeys();
				Iterator<SelectionKey> it = selectionKeys.iterator();
				while (it.hasNext()) {
					SelectionKey key = it.next();
					// Keys must be removed from the selected set or they are reported again on the
					// next select.
					it.remove();
					try {
						if (!key.isValid()) {
							continue;
						}

						if (key.isAcceptable()) {
							accept(key);
							continue;
						}

						ForwardedConnectionInstance handle = activeFwdsByChannel.get(key.channel());
						if (handle == null) {
							continue;
						}

						// Writable is checked before readable. A key that is ready for both only
						// writes this round, and the read is picked up on a later select.
						if (key.isWritable()) {
							write(handle);
							continue;
						}

						if (key.isReadable()) {

							try {
								read(handle);
							} catch (Exception ioe) {
								CodeTogetherCore.log(ioe.toString());
								key.cancel();
								closeChannel(handle);
							}
						}
					} catch (IOException e) {
						// Caught by the outer handler and logged, so one failing key does not end
						// the loop.
						throw new UncheckedIOException(e);
					}
				}
			} catch (Exception e) {
				CodeTogetherCore.log(e);
			}

		}
	}

	private void accept(SelectionKey key) throws IOException {
		ServerSocketChannel socketChannel = (ServerSocketChannel) key.channel();
		SocketChannel socket = socketChannel.accept();
		socket.configureBlocking(false);
		PortDetail port = listeningPortsByServer.get(socketChannel);
		if (port == null) {
			socket.close();
			return;
		}
		if (CodeTogetherCore.DEBUG_TRACE_FWD)
			System.out.println("--- CONNECTION ESTABLISHED TO FORWARD PORT");
		try {
			ForwardedConnectionInstance handle = new ForwardedConnectionInstance();
			handle.port = port;
			handle.channel = socket;
			handle.connectionInstanceID = randomString.nextString();

			selector.wakeup();
			socket.register(selector, SelectionKey.OP_READ);
			selector.wakeup();

			// The open is relayed before the handle is put in the maps. Websocket data arriving
			// before then finds no handle and is dropped.
			relayOpenToWebsocket(handle.connectionInstanceID, port);

			activeFwds.put(handle.connectionInstanceID, handle);

			activeFwdsByChannel.put(handle.channel, handle);
		} catch (Exception e) {
			CodeTogetherCore.log(e);
			// If setup fails, the whole listener is closed and the port is stopped, not just this
			// connection.
			socketChannel.close();
			processService.stopPort(port, true);
		}
	}

	private void read(ForwardedConnectionInstance handle) throws IOException {
		synchronized (handle) {
			// Cleared before every read. The 16 KB buffer limits each relayed chunk to 16384
			// bytes.
			handle.incomingBuffer.clear();
			int data = handle.channel.read(handle.incomingBuffer);
			if (CodeTogetherCore.DEBUG_TRACE_FWD)
				System.out.println("--- READ " + data + " bytes");
			if (data == 0) {
				// skip it
				return;
			}
			// -1 means end of stream. Only connections that closed before delivering any data
			// count toward the relisten threshold.
			if (data == -1) {
				closeChannel(handle);
				if (!handle.hasReceivedData) {
					// in the case that the socket's connection to the forwarded
					// port is closed, we need to retry listening.
					AtomicInteger failureCount = listeningPortsFailureCount.get(handle.port);
					if (failureCount.incrementAndGet() >= MAX_NEGATIVEONE_READS_BEFORE_RELISTEN) {
						restartListeningOn(handle);
					}
				}
				return;
			}
			handle.hasReceivedData = true;

			try {
				handle.incomingBuffer.flip();
			} catch (Throwable t) {
				// sometimes the buffer can have bad state
				// in that case we can just flip it
				handle.incomingBuffer.flip();
			}
			// Copied into an exact-length array because the relay side uses the backing array as a
			// whole.
			byte[] bytes = new byte[data];
			handle.incomingBuffer.get(bytes);

			if (CodeTogetherCore.DEBUG_TRACE_FWD && CodeTogetherCore.DEBUG_TRACE_FWD_WIRE) {
				System.out.println(new String(bytes, "UTF-8"));
			}
			relayDataToWebsocket(handle.connectionInstanceID, ByteBuffer.wrap(bytes));
		}

	}

	private void write(ForwardedConnectionInstance handle) throws IOException {
		synchronized (handle) {
			if (!handle.isWriteable) {
				handle.isWriteable = true;
				handle.channel.register(selector, SelectionKey.OP_READ);
				if (CodeTogetherCore.DEBUG_TRACE_FWD)
					System.out.println("--- SOCKET BUFFER READY FOR MORE");
			}
			if (!handle.dataToSend.isEmpty()) {
				writeByteBuffer(handle);
			}
		}
	}

	/**
	 * Callers hold the handle lock. Drains the queue in order. A zero-byte write marks the socket
	 * unwriteable and waits for OP_WRITE, so later data is only queued.
	 */
	private void writeByteBuffer(ForwardedConnectionInstance handle) throws IOException {
		while (!handle.dataToSend.isEmpty()) {
			ByteBuffer buf = handle.dataToSend.getFirst();
			if (!buf.hasRemaining()) {
				handle.dataToSend.removeFirst();
				continue;
			}
			// if we got here it is ready to be written out and has data
			if (CodeTogetherCore.DEBUG_TRACE_FWD) {
				System.out.println("--- WRITING " + buf.remaining());
				if (CodeTogetherCore.DEBUG_TRACE_FWD_WIRE)
					System.out.println(new String(buf.array(), buf.arrayOffset(), buf.remaining(), "UTF-8"));
			}
			int written = handle.channel.write(buf);
			if (CodeTogetherCore.DEBUG_TRACE_FWD)
				System.out.println("--- WRITTEN " + written);
			if (!buf.hasRemaining()) {
				handle.dataToSend.removeFirst();
			}
			if (written != 0) {
				// if a write operation wrote data, keep trying.
				continue;
			}
			if (CodeTogetherCore.DEBUG_TRACE_FWD)
				System.out.println("--- SOCKET BUFFER FULL");
			handle.isWriteable = false;
			selector.wakeup();
			handle.channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			selector.wakeup();
			// write buffer is full, wait til it can accept more work
			break;
		}
	}

	/**
	 * notifiedClose ensures the websocket hears about the close once, even when called from
	 * several paths.
	 */
	private void closeChannel(ForwardedConnectionInstance handle) throws IOException {
		handle.channel.close();
		activeFwds.remove(handle.connectionInstanceID);
		activeFwdsByChannel.remove(handle.channel);
		if (!handle.notifiedClose) {
			if (CodeTogetherCore.DEBUG_TRACE_FWD)
				System.out.println("--- NOTIFY SOCKET CLOSED");
			relayClosedToWebsocket(handle.connectionInstanceID);
			handle.notifiedClose = true;
		}

	}

}
