/*
 * Holds one project's collaboration state under a session id, building the ignore controller,
 * client service, module manager, terminal, run and test managers and payload service in
 * dependency order. It also fans each message-bus topic out to several listeners through a single
 * proxy per topic, and disposes itself when its project closes.
 */
package com.privavik.codetogether.session;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.alerts.AlertsEventBus;
import com.privavik.codetogether.launch.SessionRunManager;
import com.privavik.codetogether.ports.HostPortsContainerManager;
import com.privavik.codetogether.services.PayloadService;
import com.privavik.codetogether.terminal.HostTerminalManagerHelper;
import com.privavik.codetogether.terminal.ITerminalManager;
import com.privavik.codetogether.test.SessionTestManager;
import com.privavik.codetogether.ui.IDEClientService;
import com.privavik.codetogether.ui.teams.services.AlertMessage;
import com.privavik.codetogether.util.IgnoreController;
import com.privavik.codetogether.util.RandomString;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.Topic;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class Session implements ProjectManagerListener, Disposable {

	public final Project project;

	public final String uuid;

	public final IDEClientService clientService;

	public final ProjectModuleManager modules;

	public final IgnoreController ignoreController;

	public final ITerminalManager terminalManager;

	private final MessageBusConnection busConnection;

	public final SessionRunManager runManager;

	public final SessionTestManager testManager;

	public final PayloadService payloadService;

	public URI portsUrl = null;

	private AlertMessage sassLicenseAlert;

	Session(String uuid, Project project) {
		this.project = project;
		this.uuid = uuid;
		// The connection is opened first and closed in dispose; all topic subscriptions go through
		// it.
		this.busConnection = project.getMessageBus().connect();
		this.ignoreController = new IgnoreController(project);
		this.clientService = new IDEClientService(uuid, project);
		// Needs the ignore controller and client service, so it must stay after both.
		this.modules = new ProjectModuleManager(project, uuid, ignoreController, clientService);
		this.terminalManager = HostTerminalManagerHelper.getTerminalManager(project);
		this.runManager = new SessionRunManager(project, clientService, this);
		this.testManager = new SessionTestManager(this);
		// The base URL is computed each time the supplier is called, so it follows the current
		// connection; every occurrence of "/remote/host" is removed from the connection's web
		// socket URL.
		this.payloadService = new PayloadService(() -> {
			String wsURL = this.clientService.getConnection().getWSURL();
			return wsURL.replace("/remote/host", "");
		}, uuid, new RandomString(32).nextString());

		// Registers this session so projectClosing is called for its project.
		ProjectManager.getInstance().addProjectManagerListener(project, this);
		HostPortsContainerManager.getInstance().getFor(this);
	}

	/**
	 * Dispatches every call on the per-topic proxy to each listener registered for that topic; an
	 * exception from one listener is swallowed so the rest still run, and the proxy always returns
	 * null.
	 */
	public static class ProxyListener<T> implements InvocationHandler {

		private final TopicWrapper<T> wrapper;

		public ProxyListener(TopicWrapper<T> wrapper) {
			this.wrapper = wrapper;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			try {
				for (T next : wrapper.listeners) {
					try {
						method.invoke(next, args);
					} catch (Throwable ignore) {
					}
				}
			} catch (Exception e) {
				CodeTogetherCore.log(e);
			}

			return null;
		}
	}

	/**
	 * The listeners are held in a HashSet, so a listener added twice is called once and the
	 * calling order is not fixed.
	 */
	private static class TopicWrapper<T> {
		public final Topic<T> topic;
		public Set<T> listeners = new HashSet<>();

		public TopicWrapper(Topic<T> topic) {
			this.topic = topic;
		}
	}

	private final Map<Topic, TopicWrapper> subscriptions = Collections.synchronizedMap(new HashMap<>());

	/**
	 * The first subscription to a topic creates the proxy and subscribes it to the bus; later ones
	 * only add the listener to that topic's set.
	 */
	public <T> void subscribe(Topic<T> topic, T listener, Class<T> targetListenerClass) {
		if (busConnection == null) {
			return;
		}

		if (!subscriptions.containsKey(topic)) {
			subscriptions.put(topic, new TopicWrapper<>(topic));
			T targetProxy = (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{targetListenerClass}, new ProxyListener<>(subscriptions.get(topic)));
			busConnection.subscribe(topic, targetProxy);
		}

		subscriptions.get(topic).listeners.add(listener);
	}

	@Override
	public void projectClosing(@NotNull Project project) {
		// Disposal runs before the disconnect, so the bus subscriptions are gone by the time the
		// client disconnects.
		if (project.equals(this.project)) {
			Disposer.dispose(this);
			if (clientService.isConnected()) {
				clientService.disconnect();
			}
		}
	}

	public static String extractSessionFromUri(String uri) {
		int loc = uri.indexOf('/', 9); // "file:///" is 8 characters; the session id starts there
		if (loc > 0) {
			return uri.substring(8, loc);
		}

		return uri.substring(8);
	}

	public AlertMessage getSassLicenseAlert() {
		return sassLicenseAlert;
	}

	/**
	 * A null message clears the alert; the alerts bus is told of a change in both cases.
	 */
	public void setSaasLicenseState(String message) {
		sassLicenseAlert = null;
		if (message != null) {
			sassLicenseAlert = new AlertMessage("", message, null, true);
		}

		AlertsEventBus.getInstance().alertsChanged();
	}

	/**
	 * Guards against disposing twice, since both projectClosing and SessionManager.dispose call
	 * Disposer.dispose.
	 */
	private boolean disposed;

	@Override
	public void dispose() {
		if (!disposed) {
			disposed = true;
			ProjectManager.getInstance().removeProjectManagerListener(project, this);
			busConnection.disconnect();
			subscriptions.clear();
		}
	}

}
