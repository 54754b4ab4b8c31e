// A small working replacement for the plug-in's collaboration server, written from the plug-in's callers (not its
// code): the server itself — one port on 127.0.0.1 for HTTP and websockets, started in-process by tests or on its
// own with a port number.
package com.privavik.relayserver;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.websockets.WebSocketAddOn;
import org.glassfish.grizzly.websockets.WebSocketEngine;

/**
 * Serves, on one port of 127.0.0.1: HTTP {@code /ct-url}, {@code /ct-session-details}, {@code /ct-access},
 * {@code /<uuid>/payload}; websockets {@code /remote/host}, {@code /remote/v2/host} and {@code /services}. Clients reach
 * it through the server-URL setting they already read (a preference, or its environment variable), set to
 * {@link #getBaseURL()}; the README names it.
 *
 * <pre>java -jar stubs/server/target/replacement-server-1.0.0-SNAPSHOT-standalone.jar 8090 [options]</pre>
 *
 * (the options are in {@link #USAGE}).
 */
public final class ReplacementServer {

	private static final Logger LOG = Logger.getLogger(ReplacementServer.class.getName());

	/** Every socket hears from the server this often; the host drops a silent socket after 15 s. */
	static final long KEEP_ALIVE_SECONDS = 5;

	static final String USAGE = "usage: java -jar replacement-server-standalone.jar <port> [--account-port <port>]"
			+ " [--newer-client <version> [--update-required]] [--sso]";

	private final int requestedPort;
	private final int accountPort;
	private HttpServer http;
	private NetworkListener listener;
	private WebSocketRoutes sockets;
	private ScheduledExecutorService timer;
	private Sessions sessions;
	private volatile int port = -1;
	private TeamsRelay teams;
	private NetworkListener accountListener;

	/** @param port the port to listen on, 0 for any free port */
	public ReplacementServer(int port) {
		this(port, 0);
	}

	/** @param accountPort the account stand-in's HTTPS port (the account client takes 443), 0 for any free port */
	public ReplacementServer(int port, int accountPort) {
		if (port < 0 || port > 65535 || accountPort < 0 || accountPort > 65535) {
			throw new IllegalArgumentException("port " + port + ", account port " + accountPort);
		}
		this.requestedPort = port;
		this.accountPort = accountPort;
	}

	public synchronized void start() throws IOException {
		if (http != null) {
			throw new IllegalStateException("already started");
		}
		timer = Executors.newScheduledThreadPool(2, r -> {
			Thread t = new Thread(r, "replacement-server-timer");
			t.setDaemon(true);
			return t;
		});
		sessions = new Sessions(timer);

		http = new HttpServer();
		listener = new NetworkListener("replacement-server", "127.0.0.1", requestedPort);
		listener.registerAddOn(new WebSocketAddOn());
		http.addListener(listener);
		http.getServerConfiguration().addHttpHandler(new HttpEndpoints(sessions), "/");
		teams = new TeamsRelay();
		AccountStandIn account = new AccountStandIn(teams);
		http.getServerConfiguration().addHttpHandler(account, "/sso", "/wp-json");
		accountListener = AccountTls.listener(accountPort);
		if (accountListener != null) {
			http.addListener(accountListener);
		}

		sockets = new WebSocketRoutes(() -> port);
		sockets.route(HostSocket.PATH, peer -> new HostSocket(sessions, peer, false));
		sockets.route(HostSocket.RECONNECT_PATH, peer -> new HostSocket(sessions, peer, true));
		sockets.route(ParticipantSocket.PATH, peer -> new ParticipantSocket(sessions, peer));
		sockets.route(PortsSocket.PATH, peer -> new PortsSocket(sessions, peer));
		sockets.route(Meeting.TAB_PATH, peer -> new Meeting.Tab(sessions, peer));
		sockets.route("/teams", teams::connect);

		try {
			http.start();
		} catch (IOException | RuntimeException e) {
			http.shutdownNow();
			timer.shutdownNow();
			http = null;
			throw e;
		}
		port = listener.getPort();
		registerSockets();

		timer.scheduleAtFixedRate(() -> guarded(sessions::tick), 1, 1, TimeUnit.SECONDS);
		timer.scheduleAtFixedRate(() -> guarded(sockets::keepAlive), KEEP_ALIVE_SECONDS, KEEP_ALIVE_SECONDS,
				TimeUnit.SECONDS);
		timer.scheduleAtFixedRate(() -> guarded(sessions.payloads::expire), 1, 1, TimeUnit.MINUTES);
	}

	@SuppressWarnings("deprecation")
	private void registerSockets() {
		// Grizzly's websocket registry is one per JVM: the application claims only requests on this server's port
		WebSocketEngine.getEngine().register(sockets);
	}

	private static void guarded(Runnable work) {
		try {
			work.run();
		} catch (RuntimeException e) {
			LOG.log(Level.WARNING, "timer task failed", e);
		}
	}

	/** The port listened on (the chosen one when started with 0). */
	public int getPort() {
		if (port < 0) {
			throw new IllegalStateException("not started");
		}
		return port;
	}

	/** {@code http://127.0.0.1:<port>}: the server URL to give the clients. */
	public String getBaseURL() {
		return "http://127.0.0.1:" + getPort();
	}

	/**
	 * For tests: the network between this server and a session's host and participants drops. Their sockets stay
	 * open but carry nothing either way (no keep-alive either), until each client's watchdog gives its socket up
	 * (the host after 15 s, a participant after 30 s) and reconnects; new sockets work. False if no such session.
	 */
	public boolean cutOff(String uuid) {
		RelaySession session = sessions == null ? null : sessions.find(uuid);
		if (session == null) {
			return false;
		}
		session.cutOff();
		return true;
	}

	/** Whether /teams asks each client to sign on (single sign-on) before welcoming it. */
	public void setSingleSignOn(boolean required) {
		teams.singleSignOn = required;
	}

	/**
	 * {@code 127.0.0.1:<port>} of the account stand-in over HTTPS (self-signed: clients must trust all), which the
	 * account client reaches by host name only; null if no certificate could be made.
	 */
	public String getAccountHost() {
		return accountListener == null ? null : "127.0.0.1:" + accountListener.getPort();
	}

	/** For tests: whether the host holds the edit lock on a file of that session (by the MD5 of the file's URI). */
	public boolean isEditLocked(String uuid, String uriMD5) {
		RelaySession session = sessions == null ? null : sessions.find(uuid);
		return session != null && session.isEditLocked(uriMD5);
	}

	/**
	 * For tests: plays the host side of a generic service that other host IDEs serve and this plug-in's host does not
	 * (e.g. {@code abap_service}): each participant call's content in, the reply's content out, both encrypted
	 * with the session key as the clients do; null stops playing it.
	 */
	public void playOtherHostService(String service, java.util.function.UnaryOperator<String> answer) {
		if (answer == null) {
			sessions.otherHostServices.remove(service);
		} else {
			sessions.otherHostServices.put(service, answer);
		}
	}

	/** For tests: that other host IDE's event (e.g. on {@code abap_events}) to the session's participants. */
	public void sendOtherHostEvent(String uuid, String service, String content) {
		sessions.find(uuid).genericEvent(service, content);
	}

	/**
	 * For tests: the newer client version the locator knows of (null: none) and whether clients must update;
	 * clients reach the locator through {@code com.privavik.codetogether.ws.host} set to {@link #getBaseURL()}.
	 */
	public void setNewerClient(String version, boolean required) {
		sessions.newerClient = version;
		sessions.updateRequired = required;
	}

	public synchronized void stop() {
		if (http == null) {
			return;
		}
		WebSocketEngine.getEngine().unregister(sockets);
		sessions.endAll();
		sockets.closeAll();
		http.shutdownNow();
		timer.shutdownNow();
		http = null;
		port = -1;
	}

	/**
	 * Runs the server until the process is stopped: {@code java -jar …-standalone.jar <port> [options]}, with the
	 * account stand-in's HTTPS port, the newer client the locator announces (optional, or required) and single
	 * sign-on, as tests set them through the calls above.
	 */
	public static void main(String[] args) throws Exception {
		int port = 0;
		int accountPort = 0;
		String newer = null;
		boolean required = false;
		boolean sso = false;
		try {
			for (int i = 0; i < args.length; i++) {
				switch (args[i]) {
				case "--account-port":
					accountPort = Integer.parseInt(args[++i]);
					break;
				case "--newer-client":
					newer = args[++i];
					break;
				case "--update-required":
					required = true;
					break;
				case "--sso":
					sso = true;
					break;
				default:
					port = i == 0 ? Integer.parseInt(args[i]) : -1;
					break;
				}
			}
			if (port < 0 || required && newer == null) {
				throw new IllegalArgumentException();
			}
		} catch (RuntimeException e) {
			System.err.println(USAGE);
			System.exit(2);
		}
		ReplacementServer server = new ReplacementServer(port, accountPort);
		server.start();
		server.setNewerClient(newer, required);
		server.setSingleSignOn(sso);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "replacement-server-stop"));
		System.out.println("Replacement server listening on " + server.getBaseURL());
		if (server.getAccountHost() != null) {
			System.out.println("Account stand-in on https://" + server.getAccountHost());
		}
		Thread.currentThread().join();
	}
}
