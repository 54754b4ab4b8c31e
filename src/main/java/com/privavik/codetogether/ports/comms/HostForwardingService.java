/*
 * Bridges websocket-carried connection instances to local TCP ports. Each open request creates a
 * non-blocking SocketChannel to localhost on the given port, and one daemon selector thread,
 * started from the constructor, drives connect, read and write readiness for all of them. Data
 * arriving from the websocket is queued per handle and flushed when the socket can take it. Bytes
 * read from the socket, and socket closes, go back out through the two abstract relay methods.
 * Handles are indexed both by connection-instance ID and by channel, and closeChannel removes both
 * entries together. A per-port timestamp of last activity lets isConnected report a port as in use
 * for a minute after its connections end.
 */
package com.privavik.codetogether.ports.comms;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.ports.PortDetail;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Runs as its own thread; subclasses supply the two relay methods that carry socket data and
 * closes back over the websocket.
 */
public abstract class HostForwardingService extends Thread {

    final Selector selector;
    /**
     * Looked up by the websocket side's connection-instance ID; the wrapper synchronizes single
     * calls, but iterating needs the map's lock or a copy, as dispose and isConnected take.
     */
    final Map<String, ForwardedConnectionInstance> activeFwds = Collections.synchronizedMap(new HashMap<>());
    /**
     * Looked up by the selector thread from a ready key's channel; closeChannel removes the entry
     * explicitly rather than waiting for the weak key to be collected.
     */
    final Map<SocketChannel, ForwardedConnectionInstance> activeFwdsByChannel = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Port number mapped to the last time (ms) a connection was opened on it or data was sent to
     * it; guarded by its own monitor and read by isConnected.
     */
    final Map<Integer, Long> portDetailConnections = new HashMap<>();

    private boolean shouldStop = false;

    /**
     * Starts the selector loop right away, so the selector must already be open before start(); as
     * a daemon the thread does not keep the JVM alive.
     */
    public HostForwardingService() throws IOException {
        super("Forwarding Service");
        selector = Selector.open();
        setDaemon(true);
        start();
    }

    /**
     * The handle is put in both maps before connect so the selector thread can find it as soon as
     * the channel becomes connectable; isWriteable stays false so websocket data only queues until
     * connect() completes.
     */
    public void receivedOpenFromWebsocket(String connectionInstanceID, PortDetail portDetail) throws IOException {
        ForwardedConnectionInstance handle = new ForwardedConnectionInstance();
        handle.connectionInstanceID = connectionInstanceID;
        handle.channel = SocketChannel.open();
        activeFwdsByChannel.put(handle.channel, handle);
        activeFwds.put(connectionInstanceID, handle);
        handle.port = portDetail;
        handle.channel.configureBlocking(false);
        handle.isWriteable = false;
        // Selector.register can block while another thread sits in select(), so the selector is
        // woken around registration; the 50 ms select timeout in run() also bounds any wait.
        selector.wakeup();
        handle.channel.register(selector, SelectionKey.OP_CONNECT);
        selector.wakeup();
        handle.channel.connect(new InetSocketAddress("localhost", portDetail.getPort()));

        // Records activity so isConnected keeps this port reported for a minute even if the
        // connection closes quickly.
        synchronized (portDetailConnections) {
            portDetailConnections.put(portDetail.getPort(), System.currentTimeMillis());
        }
        selector.wakeup();
    }

    /**
     * Unknown or already-closed IDs are dropped silently. Buffers are always queued first, so
     * their order is kept; they are written at once only when the socket last accepted data,
     * otherwise the selector's writable event flushes them later. A write failure here is only
     * logged.
     */
    public void receivedDataFromWebsocket(String connectionInstanceID, ByteBuffer dataToSend) throws IOException {
        ForwardedConnectionInstance handle = activeFwds.get(connectionInstanceID);
        if (handle == null) {
            return;
        } else {
            synchronized (portDetailConnections) {
                portDetailConnections.put(handle.port.getPort(), System.currentTimeMillis());
            }
        }
        synchronized (handle) {
            handle.dataToSend.add(dataToSend);
            if (handle.isWriteable) {
                try {
                    writeByteBuffer(handle);
                } catch (IOException ioe) {
                    CodeTogetherCore.log(ioe);
                }
            }
        }
    }

    /**
     * Iterates over a copy because closeChannel removes entries from activeFwds during the loop;
     * every handle whose PortDetail equals the given one is closed, and each close notifies the
     * websocket once.
     */
    public void stopPort(PortDetail portDetail) {
        for (ForwardedConnectionInstance next : new ArrayList<>(activeFwds.values())) {
            if (portDetail.equals(next.port)) {
                synchronized (next) {
                    try {
                        closeChannel(next);
                    } catch (Exception e) {
                        CodeTogetherCore.log(e);
                    }
                }
            }
        }
    }

    /**
     * Closes all handles port by port, clears both tracking maps, then sets the stop flag and
     * closes the selector; the closed selector makes run() return at its next isOpen check.
     */
    public void dispose() {
        List<ForwardedConnectionInstance> toDispose;
        synchronized (activeFwds) {
            toDispose = new ArrayList<>(activeFwds.values());
        }
        for (ForwardedConnectionInstance next : toDispose) {
            try {
                stopPort(next.port);
            } catch (Exception e) {
                CodeTogetherCore.log(e);
            }
        }
        synchronized (activeFwds) {
            activeFwds.clear();
        }
        synchronized (portDetailConnections) {
            portDetailConnections.clear();
        }
        shouldStop = true;
        try {
            selector.close();
        } catch (Throwable t) {
            CodeTogetherCore.log(t);
        }
    }

    /**
     * A close coming from the websocket side still calls relayClosedToWebsocket once, through
     * closeChannel.
     */
    public void receivedCloseFromWebsocket(String connectionInstanceID) {
        ForwardedConnectionInstance handle = activeFwds.get(connectionInstanceID);
        if (handle == null) {
            return;
        }
        synchronized (handle) {
            try {
                closeChannel(handle);
            } catch (Exception e) {
                CodeTogetherCore.log(e);
            }
        }
    }

    public abstract void relayDataToWebsocket(String connectionInstanceID, ByteBuffer data);

    public abstract void relayClosedToWebsocket(String connectionInstanceID);

    @Override
    public void run() {
        // The loop exits on the stop flag or once the selector is closed; each select waits at
        // most 50 ms.
        while (!shouldStop) {
            try {
                if (shouldStop || selector == null || selector.isOpen() == false) {
                    return;
                }
                selector.select(50);
                if (shouldStop || selector == null || selector.isOpen() == false) {
                    return;
                }
                Set<SelectionKey> selectionKeys = selector.selectedKeys();
                Iterator<SelectionKey> it = selectionKeys.iterator();
                while (it.hasNext()) {
                    SelectionKey key = it.next();
                    // Keys must be taken out of the selected set by hand; otherwise the same key
                    // would be handled again on the next pass.
                    it.remove();
                    try {
                        if (key.isValid() == false) {
                            continue;
                        }
                        ForwardedConnectionInstance handle = activeFwdsByChannel.get(key.channel());
                        if (handle == null) {
                            continue;
                        }
                        // Only one event kind is handled per key per pass, in connect, write, read
                        // order; a key ready for both write and read gets its read on a later
                        // pass.
                        if (key.isConnectable()) {
                            connect(handle);
                        } else if (key.isWritable()) {
                            write(handle);
                        } else if (key.isReadable()) {
                            read(handle);
                        }
                    } catch (IOException e) {
                        // An I/O failure on one connection closes only that connection and
                        // notifies the websocket; the remaining keys keep being served.
                        CodeTogetherCore.log(e);
                        ForwardedConnectionInstance failed = activeFwdsByChannel.get(key.channel());
                        if (failed != null) {
                            synchronized (failed) {
                                try {
                                    closeChannel(failed);
                                } catch (IOException ce) {
                                    CodeTogetherCore.log(ce);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any other failure is logged and the loop carries on with the next select.
                CodeTogetherCore.log(e);
            }
        }
    }

    /**
     * Handles OP_CONNECT. On success the interest set is switched to OP_READ, and write() marks
     * the socket writable and flushes anything queued while the connection was pending; a false
     * finishConnect or a closed channel ends the forward.
     */
    private void connect(ForwardedConnectionInstance handle) throws IOException {
        if (!handle.channel.isConnected() && !handle.channel.isConnectionPending()) {
            return; // selected before connect() started: an unconnected socket polls as hung up
        }
        if (handle.channel.isConnectionPending() && !handle.channel.finishConnect()) {
            closeChannel(handle);
        } else if (!handle.channel.isOpen()) {
            closeChannel(handle);
        } else {
            if (CodeTogetherCore.DEBUG_TRACE_FWD) {
                System.out.println("--- CONNECTION ESTABLISHED TO FORWARD PORT");
            }
            selector.wakeup();
            handle.channel.register(selector, SelectionKey.OP_READ);
            write(handle);
        }
    }

    /**
     * Reads at most one buffer's worth per readiness event into the handle's reusable
     * incomingBuffer. Zero bytes returns quietly, and -1 (end of stream) closes and notifies.
     * Otherwise exactly the bytes read are copied out, e.g. a 512-byte read yields a fresh
     * 512-byte array, so the shared buffer can be cleared on the next call while the relayed data
     * stays intact.
     */
    private void read(ForwardedConnectionInstance handle) throws IOException {
        synchronized (handle) {
            try {
                handle.incomingBuffer.clear();
            } catch (Throwable t) {
                handle.incomingBuffer.clear();
            }
            int data = handle.channel.read(handle.incomingBuffer);
            if (CodeTogetherCore.DEBUG_TRACE_FWD) {
                System.out.println("--- READ " + data + " bytes");
            }
            if (data == 0) {
                return;
            } else if (data == -1) {
                closeChannel(handle);
            } else {
                try {
                    handle.incomingBuffer.flip();
                } catch (Throwable t) {
                    handle.incomingBuffer.flip();
                }
                byte[] bytes = new byte[data];
                handle.incomingBuffer.get(bytes);
                if (CodeTogetherCore.DEBUG_TRACE_FWD) {
                    if (CodeTogetherCore.DEBUG_TRACE_FWD_WIRE) {
                        System.out.println(new String(bytes, "UTF-8"));
                    }
                }
                relayDataToWebsocket(handle.connectionInstanceID, ByteBuffer.wrap(bytes));
            }
        }
    }

    /**
     * Called after connect and on OP_WRITE; a pending connection is left alone. The first call
     * after a full buffer sets the flag back to true and drops OP_WRITE from the interest set, so
     * the selector stops reporting writability while nothing is queued.
     */
    private void write(ForwardedConnectionInstance handle) throws IOException {
        synchronized (handle) {
            if (handle.channel.isConnectionPending()) {
                return;
            }
            if (!handle.isWriteable) {
                handle.isWriteable = true;
                if (CodeTogetherCore.DEBUG_TRACE_FWD) {
                    System.out.println("--- SOCKET BUFFER READY FOR MORE");
                }
                handle.channel.register(selector, SelectionKey.OP_READ);
            }
            if (!handle.dataToSend.isEmpty()) {
                writeByteBuffer(handle);
            }
        }
    }

    /**
     * Drains the queue in order until it is empty or the socket accepts nothing. With one 100-byte
     * buffer and a socket taking 60, the first write returns 60 and the buffer stays at the head
     * with 40 left. The next write returns 0, so the handle is marked unwritable and registered
     * for OP_WRITE, and the later writable event sends the last 40. Both callers hold the handle's
     * monitor, which keeps dataToSend and isWriteable consistent with receivedDataFromWebsocket.
     */
    private void writeByteBuffer(ForwardedConnectionInstance handle) throws IOException {
        for (;;) {
            if (handle.dataToSend.isEmpty()) {
                return;
            }
            ByteBuffer buf = handle.dataToSend.getFirst();
            // Empty buffers are dropped without a write, so a zero-byte result below only ever
            // means the socket took nothing.
            if (!buf.hasRemaining()) {
                handle.dataToSend.removeFirst();
                continue;
            }
            if (CodeTogetherCore.DEBUG_TRACE_FWD) {
                System.out.println("--- WRITING " + buf.remaining());
                if (CodeTogetherCore.DEBUG_TRACE_FWD_WIRE) {
                    System.out.println(new String(buf.array(), buf.arrayOffset(), buf.remaining(), "UTF-8"));
                }
            }
            int written = handle.channel.write(buf);
            if (CodeTogetherCore.DEBUG_TRACE_FWD) {
                System.out.println("--- WRITTEN " + written);
            }
            if (buf.hasRemaining() == false) {
                handle.dataToSend.removeFirst();
            }
            // Zero bytes written means the socket send buffer is full; the loop stops here rather
            // than spin.
            if (written == 0) {
                if (CodeTogetherCore.DEBUG_TRACE_FWD) {
                    System.out.println("--- SOCKET BUFFER FULL");
                }
                handle.isWriteable = false;
                // If the channel is no longer connected there is nothing to wait for, so the
                // forward is closed instead of registering for writability.
                if (handle.channel.isConnected()) {
                    selector.wakeup();
                    handle.channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                    selector.wakeup();
                } else {
                    closeChannel(handle);
                }
                return;
            }
        }
    }

    /**
     * Closes the socket and removes the handle from both maps; notifiedClose makes repeated calls,
     * whether from either side or from error paths, send the close to the websocket only once.
     */
    private void closeChannel(ForwardedConnectionInstance handle) throws IOException {
        handle.channel.close();
        activeFwds.remove(handle.connectionInstanceID);
        activeFwdsByChannel.remove(handle.channel);
        if (!handle.notifiedClose) {
            if (CodeTogetherCore.DEBUG_TRACE_FWD) {
                System.out.println("--- NOTIFY SOCKET CLOSED");
            }
            relayClosedToWebsocket(handle.connectionInstanceID);
            handle.notifiedClose = true;
        }
    }

    /**
     * A port counts as connected while any live handle uses its port number, or for 60,000 ms
     * after the last open or send recorded for it. Activity at t and a query at t+30 s gives true;
     * a query at t+61 s gives false unless a connection is still open. Ports are compared by
     * number here, not with equals as stopPort does.
     */
    public boolean isConnected(PortDetail port) {
        List<ForwardedConnectionInstance> activeConnections;
        synchronized (activeFwds) {
            activeConnections = new ArrayList<>(activeFwds.values());
        }
        boolean hasConnection = activeConnections.stream()
                .filter(next -> next.port.getPort() == port.getPort())
                .findAny()
                .orElse(null) != null;
        if (hasConnection) {
            return true;
        }
        synchronized (portDetailConnections) {
            if (portDetailConnections.containsKey(port.getPort())) {
                long now = System.currentTimeMillis();
                long lastConnectionActivity = portDetailConnections.get(port.getPort());
                if (now - lastConnectionActivity < 1000 * 60) {
                    return true;
                }
            }
        }
        return false;
    }
}
