package com.privavik.codetogether.terminal;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.IPresenceService;
import com.privavik.codetogether.apis.ITerminalService;
import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.apis.structs.TerminalContext;
import com.privavik.codetogether.apis.structs.TerminalContext.TerminalPermission;
import com.privavik.codetogether.comms.BackendConnection;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.terminal.runner.SessionTerminalRunner;
import com.privavik.codetogether.ui.IDEClientService;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.codetogether.util.CodeTogetherNotifier;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.RandomString;
import com.privavik.codetogether.util.TerminalUtils;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.notification.Notification;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import com.intellij.terminal.JBTerminalWidget;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManagerListener;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.jetbrains.plugins.terminal.AbstractTerminalRunner;
import org.jetbrains.plugins.terminal.TerminalTabState;
import org.jetbrains.plugins.terminal.TerminalView;

/**
 * Keeps one host terminal manager per project.
 */
public class HostTerminalManagerHelper {

	/**
	 * Guarded by synchronizing on the map itself.
	 */
	private static final Map<Project, HostTerminalManager> managers = new HashMap<>();

	private HostTerminalManagerHelper() {
	}

	/**
	 * The project's terminal manager, created on first use and dropped with the project. Each
	 * call also makes sure the Terminal tool window of a hosting project opens shared terminals.
	 */
	public static HostTerminalManager getTerminalManager(Project project) {
		HostTerminalManager manager;
		boolean created = false;
		synchronized (managers) {
			manager = managers.get(project);
			if (manager == null) {
				manager = new HostTerminalManager(project);
				managers.put(project, manager);
				created = true;
			}
		}
		// The dispose hook is registered once per manager, outside the lock.
		if (created) {
			HostTerminalManager toDrop = manager;
			Disposer.register(project, () -> {
				synchronized (managers) {
					managers.remove(project);
				}
				toDrop.dispose();
			});
		}
		// This is called on every lookup; the guards in setUpToolWindowLater make repeated calls
		// return at once.
		manager.setUpToolWindowLater();
		return manager;
	}

	/**
	 * The host's terminals in one project. Terminals register through their
	 * {@link HostTtyConnectorWrapper}; those opened while the project hosts a session are shared.
	 * Changes and output of shared terminals go to the participants through the session's
	 * outbound {@link ITerminalService}, in order, from one thread; participant input goes into
	 * the terminal's process once the host has granted write access.
	 */
	public static class HostTerminalManager implements ITerminalManager {

		private static final String SHARED_TERMINAL_TITLE = "Shared Terminal";

		/**
		 * The events thread waits at most this many seconds for the terminal service. A call that
		 * cannot get it is logged and dropped.
		 */
		private static final long SERVICE_TIMEOUT_SECONDS = 15;

		/**
		 * This is both the delay before the first tool window check and the time between retries.
		 */
		private static final long TOOL_WINDOW_RETRY_MS = 1000L;

		private final Project project;

		/**
		 * By terminal id, in opening order; guarded by this manager.
		 */
		private final Map<String, HostTerminal> terminals = new LinkedHashMap<>();

		private final Set<ITerminalListener> listeners = new CopyOnWriteArraySet<>();

		/**
		 * Read-write requests waiting for the host's answer, by terminal id and participant.
		 */
		private final Map<String, ReadWriteRequest> pendingRequests = new HashMap<>();

		/**
		 * One thread, so calls to participants go out in the order they were queued.
		 */
		private final ExecutorService events;

		/**
		 * A separate single thread keeps participant input in order without holding up outgoing
		 * events.
		 */
		private final ExecutorService input;

		/**
		 * Never reset: tab titles read "Shared Terminal", then "Shared Terminal (2)", and so on.
		 */
		private final AtomicInteger openedTerminals = new AtomicInteger();

		/**
		 * Keeps at most one set-up task pending.
		 */
		private final AtomicBoolean toolWindowSetUpPending = new AtomicBoolean();

		/**
		 * Title for the terminal being opened on this thread by {@link #openSharedTerminal()}.
		 */
		private final ThreadLocal<String> openingTitle = new ThreadLocal<>();

		private volatile ToolWindow setUpToolWindow;

		private volatile boolean disposed;

		/**
		 * When a tab is added or selected, titles and the active state are read again.
		 */
		private final ContentManagerListener tabListener = new ContentManagerListener() {
			@Override
			public void contentAdded(Content content) {
				refreshTabs();
			}

			@Override
			public void selectionChanged(Content content) {
				refreshTabs();
			}
		};

		HostTerminalManager(Project project) {
			this.project = project;
			// Daemon threads, so they do not keep the JVM running.
			this.events = Executors.newSingleThreadExecutor(runnable -> {
				Thread thread = new Thread(runnable, "Session terminal events: " + project.getName());
				thread.setDaemon(true);
				return thread;
			});
			this.input = Executors.newSingleThreadExecutor(runnable -> {
				Thread thread = new Thread(runnable, "Session terminal input: " + project.getName());
				thread.setDaemon(true);
				return thread;
			});
		}

		private static class HostTerminal {
			final TerminalContext context;
			final HostTtyConnectorWrapper connector;
			/**
			 * The widget showing the terminal, when it was opened here; null otherwise.
			 */
			volatile JBTerminalWidget widget;
			/**
			 * Output not yet sent; a flush is queued whenever it is not empty.
			 */
			final StringBuilder pendingOutput = new StringBuilder();

			HostTerminal(TerminalContext context, HostTtyConnectorWrapper connector) {
				this.context = context;
				this.connector = connector;
			}
		}

		/**
		 * One host prompt for each terminal and participant. The future completes once. The
		 * notification stays null if the request is answered before the UI shows it.
		 */
		private static class ReadWriteRequest {
			final String key;
			final String terminalId;
			final CompletableFuture<Boolean> future = new CompletableFuture<>();
			volatile Notification notification;

			ReadWriteRequest(String key, String terminalId) {
				this.key = key;
				this.terminalId = terminalId;
			}
		}

		// ---- ITerminalManager

		@Override
		public synchronized TerminalContext[] getTerminalContexts() {
			return terminals.values().stream().map(terminal -> terminal.context).toArray(TerminalContext[]::new);
		}

		/**
		 * Asks the host, with a notification, whether the participant may write to the terminal.
		 * Granting makes the terminal writable for the team; the future completes false when the
		 * host denies, does not answer in time, or the terminal stops being shared.
		 */
		@Override
		public CompletableFuture<Boolean> requestReadWrite(String terminalId, String participant) {
			String title;
			synchronized (this) {
				HostTerminal terminal = terminals.get(terminalId);
				// An unknown or unshared terminal answers false at once. An already writable one
				// answers true with no prompt.
				if (terminal == null || !terminal.context.shared) {
					return CompletableFuture.completedFuture(false);
				}
				if (terminal.context.permission == TerminalPermission.READ_WRITE) {
					return CompletableFuture.completedFuture(true);
				}
				title = terminal.context.title;
			}
			// Keyed on terminal and participant, so a second request from the same participant
			// gets the first request's future.
			String key = terminalId + '\n' + participant;
			ReadWriteRequest request;
			synchronized (pendingRequests) {
				ReadWriteRequest pending = pendingRequests.get(key);
				if (pending != null) {
					return pending.future;
				}
				request = new ReadWriteRequest(key, terminalId);
				pendingRequests.put(key, request);
			}
			String message = participantName(participant) + " asks for write access to the \"" + title
					+ "\" terminal. If you allow it, every team member in the session can type in it.";
			UIUtils.runInUIAsync(() -> {
				// A request already answered, by the timeout or by stopSharing, shows no
				// notification.
				if (request.future.isDone()) {
					return;
				}
				request.notification = CodeTogetherNotifier.showConfirm("Terminal Write Access Request", message, project,
						new String[] { "Allow", "Deny" },
						new Runnable[] { () -> answer(request, true), () -> answer(request, false) });
			});
			// The timeout denies. answer ignores it when the request has already been answered.
			DeferredTask.schedule(() -> answer(request, false), CodeTogetherNotifier.POPUP_TIMEOUT);
			return request.future;
		}

		@Override
		public void stopSharing(String terminalId) {
			synchronized (this) {
				HostTerminal terminal = terminals.get(terminalId);
				if (terminal == null || !terminal.context.shared) {
					return;
				}
				// The permission drops back to read-only and queued output is discarded, so a
				// pending flush finds nothing and sends nothing.
				terminal.context.shared = false;
				terminal.context.permission = TerminalPermission.READ_ONLY;
				synchronized (terminal.pendingOutput) {
					terminal.pendingOutput.setLength(0);
				}
			}
			denyPendingRequests(terminalId);
			send(service -> service.closeTerminal(terminalId));
			notifyListeners();
		}

		@Override
		public void focus(String terminalId) {
			HostTerminal terminal = get(terminalId);
			if (terminal != null) {
				show(terminal, true);
			}
		}

		@Override
		public void addTerminalListener(ITerminalListener listener) {
			listeners.add(listener);
		}

		@Override
		public void removeTerminalListener(ITerminalListener listener) {
			listeners.remove(listener);
		}

		/**
		 * Input a participant typed in a shared terminal. It is written to the terminal's process
		 * only when it carries the session's team key and the terminal is shared and writable.
		 */
		public void onData(String sessionTeamKey, String terminalId, String data) {
			if (data == null || data.isEmpty()) {
				return;
			}
			Session session = SessionManager.getInstance().getFor(project).orElse(null);
			IBackendConnection connection = session != null ? session.clientService.getConnection() : null;
			String teamKey = connection != null ? connection.getSessionTeamKey() : null;
			// Input is refused whenever the host has no team key or the keys differ.
			if (teamKey == null || teamKey.isEmpty() || !teamKey.equals(sessionTeamKey)) {
				CodeTogetherCore.log("Terminal input without the session team key was ignored");
				return;
			}
			HostTerminal terminal = get(terminalId);
			if (terminal == null) {
				return;
			}
			// Checked again under the lock, because shared and permission only change under it.
			synchronized (this) {
				if (!terminal.context.shared || terminal.context.permission != TerminalPermission.READ_WRITE) {
					return;
				}
			}
			// Written off the caller's thread, in arrival order.
			input.execute(() -> {
				try {
					terminal.connector.inject(data);
				} catch (IOException e) {
					CodeTogetherCore.log(e);
				}
			});
			// With the preference at its default of "true", guest input reveals the terminal's
			// tab.
			if ("true".equals(SettingsService.getInstance().getPreference(BackendConnection.PREF_REVEAL_TERMINAL, "true"))) {
				show(terminal, false);
			}
		}

		// ---- terminals, called by HostTtyConnectorWrapper

		/**
		 * Adds a terminal; it is shared when the project hosts a session. Returns its id.
		 */
		String register(HostTtyConnectorWrapper connector) {
			String id = new RandomString(16).nextString();
			String title = openingTitle.get();
			if (title == null) {
				title = connector.getName();
			}
			// Sharing is decided once, here. Terminals opened before the session started stay
			// unshared.
			boolean shared = SessionManager.getInstance().getFor(project).isPresent();
			TerminalContext context = new TerminalContext(id, title, TerminalPermission.READ_ONLY, shared);
			synchronized (this) {
				terminals.put(id, new HostTerminal(context, connector));
			}
			if (shared) {
				String createdTitle = title;
				// The terminal is added to the map before createTerminal is queued. On the ordered
				// events thread, the create then goes out before any output flush.
				send(service -> service.createTerminal(id, createdTitle));
			}
			notifyListeners();
			return id;
		}

		void unregister(HostTtyConnectorWrapper connector) {
			HostTerminal terminal;
			synchronized (this) {
				terminal = terminals.remove(connector.getTerminalId());
			}
			if (terminal == null) {
				return;
			}
			denyPendingRequests(terminal.context.id);
			if (terminal.context.shared) {
				send(service -> service.closeTerminal(terminal.context.id));
			}
			notifyListeners();
		}

		/**
		 * Output the terminal has read; relayed when the terminal is shared. Output that arrives
		 * while a send is queued joins it.
		 */
		void onOutput(HostTtyConnectorWrapper connector, String text) {
			// A non-empty buffer means a flush is already queued. The append that finds the buffer
			// empty queues one, and later output joins it until the flush empties the buffer.
			HostTerminal terminal = get(connector.getTerminalId());
			if (terminal == null || !terminal.context.shared || !isConnected()) {
				return;
			}
			synchronized (terminal.pendingOutput) {
				boolean flushQueued = terminal.pendingOutput.length() > 0;
				terminal.pendingOutput.append(text);
				if (flushQueued) {
					return;
				}
			}
			// The follow-up task runs after the flush on the same thread. It clears the buffer if
			// the flush body never ran (not connected, or no service in time). Without that, the
			// buffer would stay non-empty and no flush would be queued again.
			AtomicBoolean flushed = new AtomicBoolean();
			boolean queued = send(service -> {
				flushed.set(true);
				String data;
				synchronized (terminal.pendingOutput) {
					data = terminal.pendingOutput.toString();
					terminal.pendingOutput.setLength(0);
				}
				if (!data.isEmpty() && terminal.context.shared) {
					service.onData(terminal.context.id, data);
				}
			});
			if (queued) {
				try {
					// when the queued flush could not reach the service, drop its output so the next one is sent
					events.execute(() -> {
						if (!flushed.get()) {
							synchronized (terminal.pendingOutput) {
								terminal.pendingOutput.setLength(0);
							}
						}
					});
				} catch (RuntimeException e) {
					// A rejected execute, after shutdown, counts as not queued.
					queued = false;
				}
			}
			// Clearing the buffer lets the next output queue a new flush.
			if (!queued) {
				synchronized (terminal.pendingOutput) {
					terminal.pendingOutput.setLength(0);
				}
			}
		}

		// ---- opening shared terminals

		/**
		 * Once the project hosts a session, gives its Terminal tool window the tab action that
		 * opens shared terminals (retried while the tool window is not there yet).
		 */
		void setUpToolWindowLater() {
			if (disposed || setUpToolWindow != null || !CodeTogetherCore.isTerminalAvailable()
					|| !toolWindowSetUpPending.compareAndSet(false, true)) {
				return;
			}
			// The session that asks for the manager is registered right after it is built, so the
			// first check waits a little.
			new DeferredTask() {
				@Override
				protected void run() {
					// The pending flag is reset, so a later getTerminalManager call can start the
					// set-up again.
					if (disposed || project.isDisposed() || !SessionManager.getInstance().getFor(project).isPresent()) {
						toolWindowSetUpPending.set(false);
						return;
					}
					DeferredTask task = this;
					UIUtils.runInUIAsync(() -> {
						ToolWindow window = TerminalUtils.getTerminalWindow(project);
						// The same task retries in one second, and the pending flag stays set
						// meanwhile.
						if (!(window instanceof ToolWindowEx)) {
							task.schedule(TOOL_WINDOW_RETRY_MS);
							return;
						}
						try {
							new SessionTerminalRunner(project, isBackendTerminalAvailable())
									.initToolWindow((ToolWindowEx) window, HostTerminalManager.this::openSharedTerminal);
							window.getContentManager().addContentManagerListener(tabListener);
							setUpToolWindow = window;
						} catch (RuntimeException | LinkageError e) {
							CodeTogetherCore.log(e);
						}
						// The flag is reset even after a failure, and setUpToolWindow stays null,
						// so a later call retries.
						toolWindowSetUpPending.set(false);
					});
				}
			}.schedule(TOOL_WINDOW_RETRY_MS);
		}

		/**
		 * Opens a terminal through a {@link SessionTerminalRunner} in a new tab of the Terminal
		 * tool window; returns its tab, or null.
		 */
		private Content openSharedTerminal() {
			int number = openedTerminals.incrementAndGet();
			String title = number == 1 ? SHARED_TERMINAL_TITLE : SHARED_TERMINAL_TITLE + " (" + number + ")";
			TerminalTabState state = new TerminalTabState();
			state.myTabName = title;
			SessionTerminalRunner runner = new SessionTerminalRunner(project, isBackendTerminalAvailable());
			JBTerminalWidget widget;
			// Removed in finally, so a failed open leaves no title for later registrations on this
			// thread.
			openingTitle.set(title);
			try {
				widget = createNewSession(runner, state);
			} finally {
				openingTitle.remove();
			}
			if (widget == null) {
				return null;
			}
			synchronized (this) {
				// The widget is attached to the terminal whose connector it uses. Terminals opened
				// elsewhere keep a null widget.
				for (HostTerminal terminal : terminals.values()) {
					if (terminal.connector.isConnector(widget.getTtyConnector())) {
						terminal.widget = widget;
					}
				}
			}
			refreshTabs();
			ToolWindow window = TerminalUtils.getTerminalWindow(project);
			return window != null ? contentOf(widget, window) : null;
		}

		/**
		 * Starts a terminal session with the runner in the Terminal tool window, through whichever
		 * entry point the terminal plug-in has.
		 */
		private JBTerminalWidget createNewSession(AbstractTerminalRunner<?> runner, TerminalTabState state) {
			ClassLoader loader = TerminalTabState.class.getClassLoader();
			try {
				// The newer entry point, taking two extra flags.
				Class<?> managerClass = loader.loadClass("org.jetbrains.plugins.terminal.TerminalToolWindowManager");
				Method createNewSession = managerClass.getMethod("createNewSession", AbstractTerminalRunner.class,
						TerminalTabState.class, boolean.class, boolean.class);
				Object manager = managerClass.getMethod("getInstance", Project.class).invoke(null, project);
				Object widget = createNewSession.invoke(manager, runner, state, true, false);
				if (widget instanceof JBTerminalWidget) {
					return (JBTerminalWidget) widget;
				}
			} catch (ReflectiveOperationException e) {
				// an older terminal plug-in: try the terminal view
			}
			// The fallback is TerminalView's non-public createNewSession, reached with
			// setAccessible.
			try {
				Method createNewSession = TerminalView.class.getDeclaredMethod("createNewSession", AbstractTerminalRunner.class,
						TerminalTabState.class, boolean.class);
				createNewSession.setAccessible(true);
				Object widget = createNewSession.invoke(TerminalView.getInstance(project), runner, state, true);
				if (widget instanceof JBTerminalWidget) {
					return (JBTerminalWidget) widget;
				}
			} catch (ReflectiveOperationException e) {
				CodeTogetherCore.log(e);
			}
			return null;
		}

		private static boolean isBackendTerminalAvailable() {
			try {
				// The class is looked up without being initialized; only whether it loads matters.
				Class.forName("com.jetbrains.rdserver.terminal.BackendTtyConnector", false,
						SessionTerminalRunner.class.getClassLoader());
				return true;
			} catch (ClassNotFoundException | LinkageError e) {
				return false;
			}
		}

		// ---- tool window tabs

		/**
		 * Takes the titles and the active tab from the Terminal tool window; changes of shared
		 * terminals are sent to the participants.
		 */
		private void refreshTabs() {
			UIUtils.runInUIAsync(() -> {
				ToolWindow window = TerminalUtils.getTerminalWindow(project);
				if (window == null) {
					return;
				}
				Content selected = window.getContentManager().getSelectedContent();
				List<TerminalContext> changed = new ArrayList<>();
				boolean anyChange = false;
				// Inside the lambda, this is still the manager, so this is the same lock that
				// guards terminals.
				synchronized (this) {
					for (HostTerminal terminal : terminals.values()) {
						JBTerminalWidget widget = terminal.widget;
						Content content = widget != null ? contentOf(widget, window) : null;
						if (content == null) {
							continue;
						}
						String title = content.getDisplayName();
						boolean active = content == selected;
						if ((title != null && !title.equals(terminal.context.title)) || active != terminal.context.active) {
							if (title != null) {
								terminal.context.title = title;
							}
							terminal.context.active = active;
							anyChange = true;
							if (terminal.context.shared) {
								// Copies are sent, so the events thread does not see later edits
								// made under the lock.
								changed.add(copy(terminal.context));
							}
						}
					}
				}
				for (TerminalContext context : changed) {
					send(service -> service.updateTerminal(context));
				}
				if (anyChange) {
					notifyListeners();
				}
			});
		}

		/**
		 * Shows the terminal's tab; with requestFocus false (guest activity) nothing happens when
		 * the tab is already showing.
		 */
		private void show(HostTerminal terminal, boolean requestFocus) {
			JBTerminalWidget widget = terminal.widget;
			// Guest activity does not steal the view when the terminal's tab is already active in
			// a visible window.
			if (!requestFocus && terminal.context.active && setUpToolWindow != null && setUpToolWindow.isVisible()) {
				return;
			}
			UIUtils.runInUIAsync(() -> {
				ToolWindow window = TerminalUtils.getTerminalWindow(project);
				if (window == null) {
					return;
				}
				Content content = widget != null ? contentOf(widget, window) : null;
				Runnable select = () -> {
					if (content != null) {
						window.getContentManager().setSelectedContent(content, requestFocus, requestFocus);
					}
				};
				// A hidden window is shown first, and the tab is selected once it appears.
				if (!window.isVisible()) {
					window.show(select);
				} else {
					select.run();
				}
			});
		}

		private Content contentOf(JBTerminalWidget widget, ToolWindow window) {
			try {
				return TerminalUtils.getContent(widget, window, project);
			} catch (RuntimeException e) {
				// the widget has no tab
				return null;
			}
		}

		// ---- read-write requests

		private void answer(ReadWriteRequest request, boolean allow) {
			synchronized (pendingRequests) {
				// Only the first answer counts. The identity check keeps an old timer from
				// answering a newer request with the same key.
				if (pendingRequests.get(request.key) != request) {
					return;
				}
				pendingRequests.remove(request.key);
			}
			expire(request);
			// Allowing grants access only if the terminal is still shared.
			boolean granted = allow && grantWrite(request.terminalId);
			request.future.complete(granted);
			if (granted) {
				// other participants waiting on the same terminal now have access too
				completePendingRequests(request.terminalId, true);
			}
		}

		private boolean grantWrite(String terminalId) {
			TerminalContext granted;
			synchronized (this) {
				HostTerminal terminal = terminals.get(terminalId);
				if (terminal == null || !terminal.context.shared) {
					return false;
				}
				// An already writable terminal answers true without sending anything.
				if (terminal.context.permission == TerminalPermission.READ_WRITE) {
					return true;
				}
				terminal.context.permission = TerminalPermission.READ_WRITE;
				granted = copy(terminal.context);
			}
			// Both calls go in one task, changePermissions first.
			send(service -> {
				service.changePermissions(granted);
				service.updateTerminal(granted);
			});
			notifyListeners();
			return true;
		}

		private void denyPendingRequests(String terminalId) {
			completePendingRequests(terminalId, false);
		}

		private void completePendingRequests(String terminalId, boolean result) {
			List<ReadWriteRequest> done = new ArrayList<>();
			synchronized (pendingRequests) {
				Iterator<ReadWriteRequest> it = pendingRequests.values().iterator();
				while (it.hasNext()) {
					ReadWriteRequest request = it.next();
					if (request.terminalId.equals(terminalId)) {
						it.remove();
						done.add(request);
					}
				}
			}
			// Futures complete outside the lock, so their callbacks do not run while holding it.
			for (ReadWriteRequest request : done) {
				expire(request);
				request.future.complete(result);
			}
		}

		private static void expire(ReadWriteRequest request) {
			UIUtils.runInUIAsync(() -> {
				Notification notification = request.notification;
				if (notification != null) {
					notification.expire();
				}
			});
		}

		private String participantName(String participant) {
			try {
				Optional<Session> session = SessionManager.getInstance().getFor(project);
				if (session.isPresent() && session.get().clientService.isConnected()) {
					// getNow does not block; without a ready presence service, a generic name is
					// shown.
					IPresenceService presence = session.get().clientService.getService(IPresenceService.class).getNow(null);
					Participant found = presence != null ? presence.getParticipantByID(participant) : null;
					if (found != null && found.name != null && !found.name.isEmpty()) {
						return found.name;
					}
				}
			} catch (RuntimeException e) {
				// no name to show
			}
			return "A participant";
		}

		// ---- sending

		private boolean isConnected() {
			Optional<Session> session = SessionManager.getInstance().getFor(project);
			return session.isPresent() && session.get().clientService.isConnected();
		}

		/**
		 * Queues a call on the session's terminal events service; dropped (false) when no session
		 * is connected.
		 */
		private boolean send(Consumer<ITerminalService> call) {
			Optional<Session> session = SessionManager.getInstance().getFor(project);
			if (disposed || !session.isPresent() || !session.get().clientService.isConnected()) {
				return false;
			}
			IDEClientService clientService = session.get().clientService;
			try {
				events.execute(() -> {
					try {
						// Checked again when the task runs, because the connection may have
						// dropped in between.
						if (!clientService.isConnected()) {
							return;
						}
						ITerminalService service = clientService.getService(ITerminalService.class)
								.get(SERVICE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
						call.accept(service);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					} catch (Exception e) {
						// A failing call is logged and dropped, and later calls still run.
						CodeTogetherCore.log(e);
					}
				});
				return true;
			} catch (RuntimeException e) {
				// the manager is being disposed
				return false;
			}
		}

		private void notifyListeners() {
			for (ITerminalListener listener : listeners) {
				try {
					listener.terminalContextsChanged();
				} catch (RuntimeException e) {
					CodeTogetherCore.log(e);
				}
			}
		}

		private synchronized HostTerminal get(String terminalId) {
			return terminalId != null ? terminals.get(terminalId) : null;
		}

		private static TerminalContext copy(TerminalContext context) {
			TerminalContext copy = new TerminalContext(context.id, context.title, context.permission, context.shared);
			copy.active = context.active;
			return copy;
		}

		private void dispose() {
			// Set first so that send and the tool window set-up stop taking work. shutdown still
			// lets tasks already queued run.
			disposed = true;
			ToolWindow window = setUpToolWindow;
			if (window != null) {
				window.getContentManager().removeContentManagerListener(tabListener);
			}
			List<String> ids;
			synchronized (this) {
				ids = new ArrayList<>(terminals.keySet());
			}
			ids.forEach(this::denyPendingRequests);
			events.shutdown();
			input.shutdown();
		}
	}
}
