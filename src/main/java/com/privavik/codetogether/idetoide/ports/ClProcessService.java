package com.privavik.codetogether.idetoide.ports;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.idetoide.apis.IClBackendConnection;
import com.privavik.codetogether.idetoide.apis.IClPortForwardingConnectionSetupService;
import com.privavik.codetogether.idetoide.apis.IClPortForwardingEventsClient;
import com.privavik.codetogether.idetoide.apis.IClPortForwardingService;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.ports.IPortsChangedListener;
import com.privavik.codetogether.ports.IPortsService;
import com.privavik.codetogether.ports.PortDetail;
import com.privavik.codetogether.ports.comms.ClientForwardingConnection;
import com.privavik.codetogether.util.CodeTogetherNotifier;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The participant's side of port sharing: keeps the list of ports the host shares and forwards
 * the ones the user connects to local ports, through one forwarding websocket opened on the first
 * connect and closed when no port is connected any more.
 * <p>
 * A port of the list is "shared" while the participant forwards it; its exposed port is 0 while
 * the connection is being set up, then the local port it listens on.
 */
public class ClProcessService implements IPortsService {

	/**
	 * The forwarding connection, telling this service when it closes for any reason.
	 */
	private class ForwardingConnection extends ClientForwardingConnection {

		ForwardingConnection(String connectionId, ClSession clSession) throws IOException {
			super(connectionId, clSession);
		}

		@Override
		public String getConnectionId() {
			return connectionId;
		}

		@Override
		public synchronized void disconnect() {
			super.disconnect();
			// The service is told after the close. It ignores connections it already dropped
			// itself, so those closes raise no warning.
			forwardingConnectionClosed(this);
		}
	}

	/** How long a new forwarding connection may take to become ready. */
	private static final long CONNECTION_READY_TIMEOUT_SECONDS = 30;

	private final ClSession session;
	private final List<IPortsChangedListener> listeners = new CopyOnWriteArrayList<IPortsChangedListener>();

	/**
	 * Guards the fields below. Never held while calling the connections, whose own locks are taken
	 * on other threads while they call back here.
	 */
	private final Object lock = new Object();
	private IClBackendConnection connection;
	private URI fwdURL;
	private List<PortDetail> sharedPorts = new ArrayList<PortDetail>();
	private CompletableFuture<ForwardingConnection> connectionFuture;
	private ForwardingConnection forwardingConnection;

	public ClProcessService(ClSession session) {
		this.session = session;
	}

	/**
	 * Binds the service to the session's connection and the forwarding websocket URL, listens for
	 * the host's port changes and fetches the shared ports.
	 */
	public void setConnection(IClBackendConnection connection, URI fwdURL) {
		ForwardingConnection toClose = null;
		synchronized (lock) {
			// A different connection invalidates the forwarding connection and port states of the
			// old one.
			if (this.connection != connection) {
				toClose = forwardingConnection;
				forwardingConnection = null;
				connectionFuture = null;
				resetPorts();
			}
			this.connection = connection;
			this.fwdURL = fwdURL;
		}
		// The old connection is disconnected outside the lock, as the lock rule requires.
		if (toClose != null)
			toClose.disconnect();
		if (connection == null)
			return;
		try {
			// opens the channel on which the host announces changes of its shared ports
			connection.getService(IClPortForwardingEventsClient.class);
		} catch (Exception e) {
			CodeTogetherCore.log(e);
		}
		refresh();
	}

	/**
	 * Fetches the host's shared ports again and tells the listeners. Ports the host no longer
	 * shares are disconnected.
	 */
	public CompletableFuture<List<PortDetail>> refresh() {
		IClBackendConnection conn;
		synchronized (lock) {
			conn = connection;
		}
		if (conn == null)
			return CompletableFuture.completedFuture(getSharedProcessList());
		try {
			return conn.getService(IClPortForwardingService.class)
					.thenCompose(IClPortForwardingService::getSharedPorts)
					.handle((ports, error) -> {
						// Errors are logged and the current list is returned, so the returned
						// future never fails.
						if (error != null) {
							CodeTogetherCore.log(error);
						} else if (conn == getConnection()) {
							sharedPortsChanged(ports);
						}
						return getSharedProcessList();
					});
		} catch (Exception e) {
			CodeTogetherCore.log(e);
			return CompletableFuture.completedFuture(getSharedProcessList());
		}
	}

	/**
	 * @return the ports the host shares, ordered by port; connected ones are marked shared
	 */
	public List<PortDetail> getSharedProcessList() {
		synchronized (lock) {
			// The list is a copy, but the details in it are the live instances.
			return Collections.unmodifiableList(new ArrayList<PortDetail>(sharedPorts));
		}
	}

	/**
	 * Connects the port: opens the forwarding connection if needed and listens on a local port
	 * (the same number, or the next free one) that forwards to the host's port.
	 */
	public void startPort(PortDetail portDetail) {
		PortDetail port;
		synchronized (lock) {
			port = find(portDetail);
			// An unknown port, or one already connected or connecting, is left as it is.
			if (port == null || port.isShared())
				return;
			port.setShared(true);
			// An exposed port of 0 marks the port as still connecting.
			port.setExposedPort(0);
		}
		firePortsChanged();
		getForwardingConnection().whenComplete((fwd, error) -> {
			if (error == null) {
				listen(fwd, port);
			} else {
				synchronized (lock) {
					// The port is reset only if it is still connecting; a stop or reset in the
					// meantime has already cleared it.
					if (port.isShared() && Integer.valueOf(0).equals(port.getExposedPort())) {
						port.setShared(false);
						port.setExposedPort(null);
					}
				}
				firePortsChanged();
			}
		});
	}

	public void stopPort(PortDetail portDetail) {
		stopPort(portDetail, false);
	}

	/**
	 * Disconnects the port: stops listening locally and closes its forwarded connections. The
	 * forwarding connection is closed once no port is connected.
	 *
	 * @param failed
	 *            true when forwarding stopped because of an error, which the user is told about
	 */
	public void stopPort(PortDetail portDetail, boolean failed) {
		PortDetail port;
		ForwardingConnection fwd;
		synchronized (lock) {
			port = find(portDetail);
			if (port == null)
				port = portDetail;
			fwd = forwardingConnection;
		}
		if (fwd != null) {
			try {
				// Called outside the lock, as the lock rule requires.
				fwd.stopPort(port);
			} catch (Exception e) {
				CodeTogetherCore.log(e);
			}
		}
		synchronized (lock) {
			port.setShared(false);
			port.setExposedPort(null);
		}
		if (failed) {
			CodeTogetherCore.log("Forwarding of port " + port.getPort() + " stopped after an error"); //$NON-NLS-1$ //$NON-NLS-2$
			CodeTogetherNotifier.showWarning("Connection to the shared server \"" + port + "\" was stopped after an error.", getProject()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		firePortsChanged();
		// Closes the forwarding connection if this was the last connected port.
		closeIfIdle();
	}

	public void addListener(IPortsChangedListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(IPortsChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Encrypts forwarded data with the session key.
	 *
	 * @return the encrypted bytes, or null when no connection is set
	 */
	public byte[] encrypt(byte[] data) {
		IClBackendConnection conn = getConnection();
		if (conn == null)
			return null;
		return conn.encryptRaw(data);
	}

	/**
	 * Decrypts forwarded data with the session key.
	 *
	 * @return the decrypted bytes, or null when no connection is set
	 */
	public byte[] decrypt(byte[] data) {
		IClBackendConnection conn = getConnection();
		if (conn == null)
			return null;
		return conn.decryptRaw(data);
	}

	/**
	 * Ends port sharing for the session: closes the forwarding connection, forgets the ports and
	 * the listeners.
	 */
	public void stop() {
		ForwardingConnection toClose;
		synchronized (lock) {
			toClose = forwardingConnection;
			forwardingConnection = null;
			connectionFuture = null;
			connection = null;
			fwdURL = null;
			resetPorts();
			// The list is reset before being replaced, so details that callers still hold show as
			// disconnected.
			sharedPorts = new ArrayList<PortDetail>();
		}
		listeners.clear();
		if (toClose != null)
			toClose.disconnect();
	}

	@Override
	public String getUUID() {
		return session.uuid;
	}

	@Override
	public Project getProject() {
		return session.project;
	}

	private IClBackendConnection getConnection() {
		synchronized (lock) {
			return connection;
		}
	}

	/**
	 * Replaces the list with the host's ports, keeping the detail (and state) of ports already
	 * known, and disconnects ports no longer in it.
	 */
	private void sharedPortsChanged(List<PortDetail> ports) {
		List<PortDetail> removed;
		synchronized (lock) {
			// Ports are matched by number. Matched ones are taken out, so what remains has left
			// the host's list.
			Map<Integer, PortDetail> known = new HashMap<Integer, PortDetail>();
			for (PortDetail next : sharedPorts)
				known.put(next.getPort(), next);
			Map<Integer, PortDetail> updated = new HashMap<Integer, PortDetail>();
			if (ports != null) {
				for (PortDetail next : ports) {
					// Null entries and repeated port numbers are skipped; the first entry for a
					// number wins.
					if (next == null || updated.containsKey(next.getPort()))
						continue;
					PortDetail detail = known.remove(next.getPort());
					if (detail == null)
						detail = new PortDetail(next.getName(), next.getPort());
					updated.put(next.getPort(), detail);
				}
			}
			List<PortDetail> newList = new ArrayList<PortDetail>(updated.values());
			Collections.sort(newList);
			sharedPorts = newList;
			removed = new ArrayList<PortDetail>(known.values());
		}
		// Dropped ports are stopped outside the lock. They are no longer in the list, so the given
		// detail itself is reset.
		for (PortDetail next : removed) {
			if (next.isShared())
				stopPort(next, false);
		}
		firePortsChanged();
	}

	/**
	 * The forwarding connection, opened on first use: a connection id from the server (given the
	 * session team key encrypted with the session key, which the host checks), then the websocket
	 * handshake.
	 */
	private CompletableFuture<ForwardingConnection> getForwardingConnection() {
		IClBackendConnection conn;
		URI url;
		CompletableFuture<ForwardingConnection> future;
		synchronized (lock) {
			// All ports connecting at the same time wait on a single attempt.
			if (connectionFuture != null)
				return connectionFuture;
			conn = connection;
			url = fwdURL;
			future = new CompletableFuture<ForwardingConnection>();
			if (conn == null || url == null) {
				// This future is not stored, so the next call tries again.
				future.completeExceptionally(new IllegalStateException("Not connected to a session")); //$NON-NLS-1$
				return future;
			}
			// The future is stored before the setup starts, so concurrent calls share it.
			connectionFuture = future;
		}
		try {
			String teamKey = conn.getSessionTeamKey();
			// Without a team key, a null token is sent.
			String token = teamKey != null ? conn.encrypt(teamKey, false) : null;
			conn.getService(IClPortForwardingConnectionSetupService.class)
					.thenCompose(setup -> setup.getFwdConnectionID(token))
					.whenComplete((connectionId, error) -> {
						if (error != null)
							connectFailed(future, null, error);
						else
							connect(future, connectionId, url);
					});
		} catch (Exception e) {
			connectFailed(future, null, e);
		}
		return future;
	}

	private void connect(CompletableFuture<ForwardingConnection> future, String connectionId, URI url) {
		if (connectionId == null || connectionId.isEmpty()) {
			connectFailed(future, null, new IllegalStateException("No forwarding connection id")); //$NON-NLS-1$
			return;
		}
		ForwardingConnection fwd;
		try {
			fwd = new ForwardingConnection(connectionId, session);
		} catch (Exception e) {
			connectFailed(future, null, e);
			return;
		}
		boolean current;
		synchronized (lock) {
			// The attempt is current only while its future is still stored; a stop, an idle close
			// or a failure clears it.
			current = connectionFuture == future;
			if (current)
				forwardingConnection = fwd;
		}
		if (!current) {
			// stopped meanwhile: releases the forwarding thread of the unused connection
			fwd.disconnect();
			future.completeExceptionally(new CancellationException());
			return;
		}
		fwd.connect(url);
		// the timeout goes on a copy, leaving the connection's own future to the connection
		fwd.isConnectionReady().copy()
				.orTimeout(CONNECTION_READY_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.whenComplete((ready, error) -> {
					// The connection must report ready with TRUE and still be connected. False, or
					// the timeout, fails the attempt.
					if (error == null && Boolean.TRUE.equals(ready) && fwd.isConnected()) {
						future.complete(fwd);
					} else {
						connectFailed(future, fwd, error != null ? error
								: new IllegalStateException("Forwarding connection refused")); //$NON-NLS-1$
					}
				});
	}

	/**
	 * Drops a connection attempt; the user is told unless it was abandoned on purpose.
	 */
	private void connectFailed(CompletableFuture<ForwardingConnection> future, ForwardingConnection fwd, Throwable error) {
		boolean current;
		synchronized (lock) {
			// Only the current attempt clears the stored future and warns the user; stale attempts
			// fail quietly.
			current = connectionFuture == future;
			if (current)
				connectionFuture = null;
			if (fwd != null && forwardingConnection == fwd)
				forwardingConnection = null;
		}
		if (fwd != null)
			fwd.disconnect();
		if (current) {
			CodeTogetherCore.log("Unable to open the port forwarding connection", error); //$NON-NLS-1$
			CodeTogetherNotifier.showWarning("Unable to connect to the servers shared in this session.", getProject()); //$NON-NLS-1$
		}
		// The future always fails, so startPort reverts ports that were still connecting.
		future.completeExceptionally(error);
	}

	private void listen(ForwardingConnection fwd, PortDetail port) {
		synchronized (lock) {
			// disconnected while the connection was being set up
			if (!port.isShared() || forwardingConnection != fwd)
				return;
		}
		try {
			// Handled by the catch, so the port is stopped as failed and the user is warned.
			if (!fwd.isConnected())
				throw new IOException("Forwarding connection closed"); //$NON-NLS-1$
			fwd.startPort(port);
			firePortsChanged();
		} catch (Exception e) {
			CodeTogetherCore.log(e);
			stopPort(port, true);
		}
	}

	/**
	 * Closes the forwarding connection when no port is connected or connecting.
	 */
	private void closeIfIdle() {
		ForwardingConnection toClose;
		synchronized (lock) {
			// Nothing is open or opening.
			if (connectionFuture == null && forwardingConnection == null)
				return;
			for (PortDetail next : sharedPorts) {
				// Connecting ports are also marked shared, so they keep the connection open.
				if (next.isShared())
					return;
			}
			toClose = forwardingConnection;
			forwardingConnection = null;
			connectionFuture = null;
		}
		if (toClose != null)
			toClose.disconnect();
	}

	/**
	 * Called once the forwarding connection closed, by this service or not: its ports are no
	 * longer forwarded.
	 */
	private void forwardingConnectionClosed(ForwardingConnection fwd) {
		boolean changed;
		synchronized (lock) {
			// Only the current connection counts. Closes started by this service have already
			// cleared the field, so they raise no warning.
			if (forwardingConnection != fwd)
				return;
			forwardingConnection = null;
			connectionFuture = null;
			changed = resetPorts();
		}
		// The user is warned only if some port was connected.
		if (changed) {
			CodeTogetherNotifier.showWarning("The connection to the servers shared in this session was closed.", getProject()); //$NON-NLS-1$
			firePortsChanged();
		}
	}

	/**
	 * Marks every port disconnected; the caller holds the lock.
	 *
	 * @return whether any port was connected
	 */
	private boolean resetPorts() {
		boolean changed = false;
		for (PortDetail next : sharedPorts) {
			changed |= next.isShared();
			next.setShared(false);
			next.setExposedPort(null);
		}
		return changed;
	}

	/**
	 * The known detail for the port: the same instance, or the one with its port number. The
	 * caller holds the lock.
	 */
	private PortDetail find(PortDetail portDetail) {
		if (portDetail == null)
			return null;
		for (PortDetail next : sharedPorts) {
			// Identity is tried first, then the port number, so a detail from an older list still
			// finds its replacement.
			if (next == portDetail)
				return next;
		}
		for (PortDetail next : sharedPorts) {
			if (next.getPort() == portDetail.getPort())
				return next;
		}
		return null;
	}

	private void firePortsChanged() {
		for (IPortsChangedListener next : listeners) {
			try {
				// A failing listener is logged and does not stop the others from being told.
				next.portsChanged();
			} catch (Exception e) {
				CodeTogetherCore.log(e);
			}
		}
	}
}
