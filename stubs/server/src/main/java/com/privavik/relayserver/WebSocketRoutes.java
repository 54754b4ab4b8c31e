// A small working replacement for the plug-in's collaboration server, written from the plug-in's callers (not its
// code): the websocket side of the one port, routing each path to its handler.
package com.privavik.relayserver;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.ProtocolHandler;
import org.glassfish.grizzly.websockets.SimpleWebSocket;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketApplication;
import org.glassfish.grizzly.websockets.WebSocketListener;

/**
 * Grizzly keeps one JVM-wide registry of websocket applications, so each server registers one application that
 * claims only the requests that reached its own port, and dispatches them by path. A new socket kind (ports, teams)
 * is one more {@link #route} with its own handler class.
 */
final class WebSocketRoutes extends WebSocketApplication {

	private static final Logger LOG = Logger.getLogger(WebSocketRoutes.class.getName());

	private final IntSupplier port;
	private final Map<String, Function<Peer, SocketHandler>> routes = new ConcurrentHashMap<>();
	private final Set<RoutedSocket> open = ConcurrentHashMap.newKeySet();

	WebSocketRoutes(IntSupplier port) {
		this.port = port;
	}

	void route(String path, Function<Peer, SocketHandler> factory) {
		routes.put(path, factory);
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean isApplicationRequest(HttpRequestPacket request) {
		return request.getLocalPort() == port.getAsInt() && routes.containsKey(pathOf(request));
	}

	private static String pathOf(HttpRequestPacket request) {
		String uri = request.getRequestURI();
		return uri == null ? "" : uri;
	}

	@Override
	public WebSocket createSocket(ProtocolHandler handler, HttpRequestPacket request, WebSocketListener... listeners) {
		// a plain socket: the default one needs the servlet API, which is not on the classpath
		return new RoutedSocket(handler, pathOf(request), listeners);
	}

	@Override
	public void onConnect(WebSocket socket) {
		super.onConnect(socket);
		RoutedSocket routed = (RoutedSocket) socket;
		Function<Peer, SocketHandler> factory = routes.get(routed.path);
		if (factory == null) {
			socket.close();
			return;
		}
		open.add(routed);
		try {
			routed.handler = factory.apply(routed);
		} catch (RuntimeException e) {
			LOG.log(Level.WARNING, "socket handler failed to start", e);
			socket.close();
		}
	}

	@Override
	public void onMessage(WebSocket socket, String text) {
		SocketHandler handler = ((RoutedSocket) socket).handler;
		if (handler == null || ((RoutedSocket) socket).cut) {
			return;
		}
		try {
			handler.onText(text);
		} catch (RuntimeException e) {
			LOG.log(Level.WARNING, "failed to handle a frame on " + ((RoutedSocket) socket).path, e);
		}
	}

	@Override
	public void onMessage(WebSocket socket, byte[] data) {
		SocketHandler handler = ((RoutedSocket) socket).handler;
		if (handler == null || ((RoutedSocket) socket).cut) {
			return;
		}
		try {
			handler.onBinary(data);
		} catch (RuntimeException e) {
			LOG.log(Level.WARNING, "failed to handle a binary frame on " + ((RoutedSocket) socket).path, e);
		}
	}

	@Override
	public void onClose(WebSocket socket, DataFrame frame) {
		super.onClose(socket, frame);
		((RoutedSocket) socket).closed();
	}

	/** Sends the keep-alive on every open socket. */
	void keepAlive() {
		for (RoutedSocket socket : open) {
			SocketHandler handler = socket.handler;
			if (handler != null && socket.isConnected()) {
				try {
					handler.keepAlive();
				} catch (RuntimeException e) {
					LOG.log(Level.FINE, "keep-alive failed", e);
				}
			}
		}
	}

	void closeAll() {
		for (RoutedSocket socket : open) {
			socket.close();
			socket.closed();
		}
	}

	private final class RoutedSocket extends SimpleWebSocket implements Peer {
		final String path;
		volatile SocketHandler handler;
		volatile boolean cut;
		private boolean closedOnce;

		RoutedSocket(ProtocolHandler protocolHandler, String path, WebSocketListener... listeners) {
			super(protocolHandler, listeners);
			this.path = path;
		}

		void closed() {
			SocketHandler toTell;
			synchronized (this) {
				if (closedOnce) {
					return;
				}
				closedOnce = true;
				toTell = handler;
			}
			open.remove(this);
			if (toTell != null) {
				try {
					toTell.onClose();
				} catch (RuntimeException e) {
					LOG.log(Level.WARNING, "failed to close the handler of " + path, e);
				}
			}
		}

		@Override
		public String path() {
			return path;
		}

		@Override
		public void sendText(String text) {
			if (isConnected() && !cut) {
				try {
					send(text);
				} catch (RuntimeException e) {
					LOG.log(Level.FINE, "send failed on " + path, e);
				}
			}
		}

		@Override
		public void sendBytes(byte[] data) {
			if (isConnected() && !cut) {
				try {
					send(data);
				} catch (RuntimeException e) {
					LOG.log(Level.FINE, "send failed on " + path, e);
				}
			}
		}

		@Override
		public boolean isOpen() {
			return isConnected();
		}

		@Override
		public void disconnect() {
			close();
		}

		@Override
		public void cutOff() {
			cut = true;
		}
	}
}
