/*
 * Keeps the process-wide set of collaboration sessions and the state listeners of each session,
 * and finds sessions by id, URL, project, virtual file or backend connection. A static initializer
 * registers a URL handler for the "ctfile" protocol and hands other protocols to any factory
 * already installed. The singleton subscribes to project events: opening a project whose base path
 * matches a session initializes that session, and closing a project disposes and removes its
 * session. create disconnects and drops any session with the same id before adding the new one.
 */
package com.privavik.codetogether.idetoide.session;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.idetoide.apis.IClBackendConnection;
import com.privavik.codetogether.idetoide.apis.SessionState;
import com.privavik.codetogether.idetoide.filesystem.SessionVirtualFile;
import com.privavik.codetogether.idetoide.ui.IClIDEClientListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.wso2.lsp4intellij.IntellijLanguageClient;
import org.wso2.lsp4intellij.utils.FileUtils;

/**
 * Manages all the ClSessions.
 */
public class ClSessionManager implements ProjectManagerListener {

	/**
	 * A plain HashSet with no locking. Every lookup streams over it.
	 */
	private final Set<ClSession> sessions = new HashSet<>();
	/**
	 * Keyed by session id. Every access locks on this map.
	 */
	private final Map<String, Set<IClIDEClientListener>> sessionListeners = new HashMap<String, Set<IClIDEClientListener>>();

	private static ClSessionManager instance;

	static {
		try {
			URLStreamHandlerFactory existingFactory = null;
			Field factoryField = null;
			try {
				// URL has no getter for its installed factory, so the private static field is read
				// by reflection. If the field is missing or inaccessible, existingFactory stays
				// null.
				factoryField = URL.class.getDeclaredField("factory");
				factoryField.setAccessible(true);
				existingFactory = (URLStreamHandlerFactory) factoryField.get(null);
			} catch (NoSuchFieldException | IllegalAccessException e) { }
			// keep in final variable for use by the lambda
			final URLStreamHandlerFactory delegate = existingFactory;
			URLStreamHandlerFactory factory = protocol -> {
				if ("ctfile".equals(protocol)) {
					return new URLStreamHandler() {
						@Override
						protected URLConnection openConnection(URL u) {
							// ctfile URLs can be constructed, but opening a connection on one
							// returns null.
							return null;
						}
					};
				} else {
					// Other protocols go to the earlier factory. A null result lets URL fall back
					// to its built-in handlers.
					return delegate != null ? delegate.createURLStreamHandler(protocol) : null;
				}
			};
			if (existingFactory == null) {
				// URL.setURLStreamHandlerFactory throws an Error if a factory is already set. That
				// Error is caught and logged below, which happens when reflection failed but a
				// factory exists.
				URL.setURLStreamHandlerFactory(factory);
			} else if (factoryField != null) {
				// we need to do some manual work to bypass the error preventing us from
				// replacing the already installed factory
				try {
					factoryField.set(null, factory);
				} catch (IllegalAccessException e) { }
			}
		} catch (Throwable t) {
			CodeTogetherCore.log(t);
		}
		
	}

	private ClSessionManager() {
		// connect() without a parent disposable keeps the subscription for the application's
		// lifetime.
		ApplicationManager.getApplication().getMessageBus().connect()
				.subscribe(ProjectManager.TOPIC, this);

		// Stops the language clients when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(IntellijLanguageClient::stopOnShutdown));
	}

	public static ClSessionManager getInstance() {
		// Created lazily on the first call, which also subscribes to project events and adds the
		// shutdown hook.
		if (instance == null)
			instance = new ClSessionManager();

		return instance;
	}

	public ClSession create(String url, String name, Project startProject) throws MalformedURLException {
		final String newSessionId = ClSession.extractSessionId(url);
		final Optional<ClSession> activeSession = sessions.stream()
				.filter(s -> s.uuid.equals(newSessionId)).findAny();
		if (activeSession.isPresent()) {
			ClSession toDispose = activeSession.get();
			if (toDispose.clientService.isConnected()) {
				toDispose.clientService.disconnect();
			}
			sessions.remove(toDispose);
		}
		ClSession session = new ClSession(url, name, startProject);
		sessions.add(session);
		return session;
	}

	public Set<ClSession> getAllActiveSessions() {
		// Returns the live set, not a copy, so changes made by callers affect the manager.
		return sessions;
	}

	public Optional<ClSession> getFor(String sessionId) {
		return sessions.stream().filter(s -> sessionId.equals(s.uuid)).findAny();
	}

	public Optional<ClSession> getFor(URL sessionUrl) {
		String url = sessionUrl.toString();
		return sessions.stream().filter(s -> url.equals(s.url)).findAny();
	}

	public Optional<ClSession> getFor(Project project) {
		if (project == null) return Optional.empty();
		return sessions.stream().filter(
				s -> s.project != null && project.equals(s.project)).findAny();
	}

	public Optional<ClSession> getFor(VirtualFile file) {
		if (!(file instanceof SessionVirtualFile)) return Optional.empty();
		// Expects a path of the form "/<uuid>/...". For example, "/abc/src/a.abap" becomes
		// "abc/src/a.abap" and then "abc". A path with no second slash makes substring throw.
		String path = file.getPath().substring(1);
		String uuid = path.substring(0, path.indexOf('/'));
		return sessions.stream().filter(session -> session.uuid.equals(uuid)).findAny();
	}

	/**
	 * Unlike the other lookups, this one throws when no session matches.
	 */
	public ClSession getFor(IClBackendConnection connection) {
		Optional<ClSession> session = sessions.stream()
				.filter(s -> Objects.equals(s.clientService.getConnection(),
						connection))
				.findAny();
		if (session.isPresent()) return session.get();
		throw new IllegalStateException(
				"Session does not exist for a given connection");
	}

	/**
	 * Tells whether an active sharing session is registered for the specified
	 * {@link Project}.
	 * 
	 * @param project the {@link Project} to look for
	 * @return <code>true</code> when there's an active Sharing session associated
	 *         with the specified Project, <code>false</code> otherwise
	 */
	public boolean isConnectedFor(Project project) {
		Optional<ClSession> match = getFor(project);
		return match.isPresent() && match.get().clientService.isConnected();
	}

	@Override
	public void projectOpened(@NotNull Project project) {
		Path basePath = Paths.get(project.getBasePath());
		// At most one matching session is initialized.
		sessions.stream().filter(s -> basePath.equals(s.getBasePath().orElse(null)))
				.findAny().ifPresent(s -> s.initialize(project));
	}

	@Override
	public void projectClosing(@NotNull Project project) {
		getFor(project).ifPresent(session -> {
			try {
				String uri = FileUtils.projectToUri(project);
				// This return leaves the whole lambda, so a project without a URI keeps its
				// session. If disposal throws, the exception is logged and the session is still
				// removed.
				if (uri == null)
					return;

				IntellijLanguageClient.disposeFor(project);
			} catch (Exception e) {
				CodeTogetherCore.log(e);
			}
			disposeAndRemove(session);
		});
	}

	public void disposeAndRemove(ClSession session) {
		// Listeners are dropped first under the map lock, then the session leaves the set and is
		// disposed through Disposer.
		synchronized (sessionListeners) {
			sessionListeners.remove(session.uuid);
		}
		sessions.remove(session);
		Disposer.dispose(session);
	}

	public void notifyStateChanged(String sessionId, SessionState state) {
		List<IClIDEClientListener> localListeners;
		synchronized (sessionListeners) {
			// Listeners are copied under the lock and called outside it, so a listener can add or
			// remove listeners without a concurrent modification. An unknown id leaves an empty
			// entry behind.
			localListeners = new ArrayList<>(sessionListeners
					.computeIfAbsent(sessionId, key -> new HashSet<>()));
		}
		localListeners.forEach(l -> {
			if (l != null) l.stateChanged(state);
		});
	}

	/**
	 * Disconnects each connected session but keeps every session in the set.
	 */
	public void notifyAboutLogout() {
		sessions.forEach(session -> {
			if (session.clientService.isConnected()) {
				session.clientService.disconnect();
			}
		});
	}

	public void addClientListener(String sessionId, IClIDEClientListener listener) {
		synchronized (sessionListeners) {
			sessionListeners.computeIfAbsent(sessionId, key -> new HashSet<>())
					.add(listener);
		}
	}
	
	public void removeClientListener(String sessionId, IClIDEClientListener listener) {
		synchronized (sessionListeners) {
			// Removing from an unknown id creates an empty listener set for it.
			sessionListeners.computeIfAbsent(sessionId, key -> new HashSet<>())
					.remove(listener);
		}
	}

}
