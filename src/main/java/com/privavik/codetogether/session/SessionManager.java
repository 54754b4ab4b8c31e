/*
 * Keeps the process-wide registry of Session objects, one per project through create, and looks
 * them up by project, session id, file or backend connection. It passes connection state changes
 * to client listeners and stores each project's session id in application properties, keyed by the
 * project's location hash, so the same id is reused for that project.
 */
package com.privavik.codetogether.session;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.ui.IIDEClientListener;
import com.privavik.codetogether.util.RandomString;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SessionManager {

	private static final String UUID_KEY_PREFIX = "com.privavik.codetogether.session.uuid.";

	private final Set<Session> sessions = new HashSet<>();

	private final List<IIDEClientListener> listeners = new ArrayList<>();

	private static SessionManager instance;

	private SessionManager() {
	}

	/**
	 * The single instance is created on the first call.
	 */
	public static SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	/**
	 * Any existing session for the project is disconnected and disposed before the new one is
	 * built; getUUID returns the stored id, so the new session keeps the same id.
	 */
	public Session create(Project project) {
		Optional<Session> activeSession = getFor(project);
		if (activeSession.isPresent()) {
			Session toDispose = activeSession.get();
			if (toDispose.clientService.isConnected()) {
				toDispose.clientService.disconnect();
			}

			dispose(project);
		}

		String uuid = getUUID(project);
		Session session = new Session(uuid, project);
		sessions.add(session);

		return session;
	}

	public void dispose(Project project) {
		getFor(project).ifPresent(session -> {
			Disposer.dispose(session);
			sessions.remove(session);
		});
	}

	public Optional<Session> getFor(Project project) {
		return sessions.stream().filter(s -> s.project.equals(project)).findAny();
	}

	public Optional<Session> getFor(String sessionId) {
		return sessions.stream().filter(s -> s.uuid.equals(sessionId)).findAny();
	}

	/**
	 * Matches through each session's module manager, so external files of a session also match.
	 */
	public Optional<Session> getFor(VirtualFile file) {
		if (file == null) {
			return Optional.empty();
		}

		return sessions.stream().filter(session -> session.modules.contains(file)).findAny();
	}

	public boolean isConnectedFor(Project project) {
		Optional<Session> match = getFor(project);
		return match.isPresent() && match.get().clientService.isConnected();
	}

	/**
	 * Throws when no session uses this connection, instead of returning an empty Optional.
	 */
	public Session getFor(IBackendConnection connection) {
		Optional<Session> session = sessions.stream().filter(s -> Objects.equals(s.clientService.getConnection(), connection)).findAny();
		if (session.isPresent()) {
			return session.get();
		}

		throw new IllegalStateException("Session does not exist for a given connection");
	}

	/**
	 * Listeners are copied under the lock so callbacks run without holding it; only listeners
	 * bound to this project are called, and an exception from one is logged and skips the
	 * remaining ones.
	 */
	public void notifyStateChanged(Project project, boolean activeSession) {
		try {
			List<IIDEClientListener> localListeners;
			synchronized (listeners) {
				localListeners = new ArrayList<>(listeners);
			}

			Stream<IIDEClientListener> iideClientListenerStream = new ArrayList<>(localListeners)
				.stream()
				.filter(l -> l != null && l.getFor() != null && l.getFor().equals(project));
			iideClientListenerStream.collect(Collectors.toList())
				.forEach(l -> l.stateChanged(activeSession));
		} catch (Exception e) {
			CodeTogetherCore.log(e);
		}
	}

	/**
	 * Sessions stay registered; each is disconnected if connected and its listeners are told it is
	 * inactive.
	 */
	public void notifyAboutLogout() {
		sessions.forEach(session -> {
			if (session.clientService.isConnected()) {
				session.clientService.disconnect();
			}
			notifyStateChanged(session.project, false);
		});
	}

	public void addClientListener(IIDEClientListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeClientListener(IIDEClientListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * On first use a 22-character random id is created and stored under the project's key, so
	 * later calls for the project return it.
	 */
	public String getUUID(Project project) {
		String key = UUID_KEY_PREFIX + project.getLocationHash();
		String uuid = PropertiesComponent.getInstance().getValue(key);

		if (uuid == null) {
			uuid = new RandomString(22).nextString();
			PropertiesComponent.getInstance().setValue(key, uuid);
		}
		return uuid;
	}

}
