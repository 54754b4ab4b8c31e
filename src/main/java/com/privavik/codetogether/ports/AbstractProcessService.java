/*
 * Finds local server ports opened by the IDE's process tree and shares the ones the user picks
 * with session guests over a forwarding connection. start() waits 1.5 seconds, fetches the two
 * forwarding service proxies and a forwarding connection ID, then builds a
 * HostForwardingConnection and starts a polling thread that runs refreshPorts() and sleeps 30
 * seconds between runs until stop() clears shouldRun. Each refresh walks the process tree from the
 * subclass's findProcesses() and findOpenPorts(), keeps the ports found in allowedPorts plus the
 * manually configured ones, and replaces currentPorts when the set has changed. It then notifies
 * listeners and the remote service. Sharing state lives on the PortDetail objects in currentPorts,
 * and port numbers in sessionSharedPorts let sharing survive the rebuilt objects.
 */
package com.privavik.codetogether.ports;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.IPortForwardingConnectionSetupService;
import com.privavik.codetogether.apis.IPortForwardingService;
import com.privavik.codetogether.ports.comms.HostForwardingConnection;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.codetogether.ui.teams.services.TeamContainerManager;
import com.privavik.codetogether.ui.teams.services.TeamManager;
import com.privavik.codetogether.util.CodeTogetherNotifier;
import com.privavik.codetogether.util.CodeTogetherURLService;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.ide.BrowserUtil;
import com.intellij.notification.Notification;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.wso2.lsp4intellij.utils.OSUtils;

public abstract class AbstractProcessService implements IProcessService {

	/**
	 * Upsell target for users without sharing rights; a null url switches the notice to a renewal
	 * request with a single Close option.
	 */
	private static class UpsellDetails {

		public final boolean trial;
		public final String url;
		
		public UpsellDetails(String url, boolean trial) {
			this.url = url;
			this.trial = trial;
		}
	}
	
	/**
	 * Starts itself from its constructor, so creating it is enough to begin polling; it refreshes,
	 * clears firstPortCheck, and then either exits once shouldRun is false or sleeps 30 seconds.
	 */
	private class CheckOpenPortsJob extends Thread {

		public CheckOpenPortsJob() {
			super("Check Open Ports Job");
			start();
		}

		@Override
		public void run() {
                    while(true) {
			try {
				// Any failure ends the first check; when still running, the thread waits one
				// interval and checks again, so the loop survives an exception.
				refreshPorts();
			} catch (Throwable t) {
				// Cleared even on failure so that later refreshes can still show notifications.
				firstPortCheck = false;
				if (shouldRun) {
					try { Thread.sleep(30000); 
					} catch (Exception e) { CodeTogetherCore.log(e); }
					continue;
				} 
                                return;
			}
			firstPortCheck = false;
			if (!shouldRun)
				return;
			try {
					Thread.sleep(30000);
			} catch (Exception e) {
				CodeTogetherCore.log(e);
			}
                    }
		}
	}

	private static String SHOWED_UPSELL = "com.privavik.codetogether.showed.ports.upsell"; //$NON-NLS-1$
	
	/**
	 * PID at which getParentPID stops climbing: 0 on Windows and 1 elsewhere.
	 */
	private static final int parentConstraint;
	static {
		boolean isWindows = OSUtils.isWindows();
		if (isWindows) {
			parentConstraint = 0;
		} else {
			// on Mac parent is init
			parentConstraint = 1;
		}
	}

	/**
	 * Only these ports are picked up from process scans; the constructor sorts the array because
	 * refreshPorts filters it with Arrays.binarySearch, which needs sorted input.
	 */
	private int[] allowedPorts = new int[] {3000, 8080, 4200,
			80, 5000, 8000, 5500, 3001, 8081, 4000, 9000, 8888, 443, 5001, 8082,
			9090, 7071};

	private HashSet<PortDetail> currentPorts = new HashSet<PortDetail>();
	private List<IPortsChangedListener> listeners = new ArrayList<IPortsChangedListener>();
	private Thread job;
	/**
	 * Set by start() and cleared by stop(); both the polling thread and refreshPorts check it so
	 * they stop working after a stop.
	 */
	private boolean shouldRun = false;
	/**
	 * Keeps notifications from showing during the first refresh after start.
	 */
	private boolean firstPortCheck = true;
	private IBackendConnection connection;
	private IPortForwardingService portsService;
	private IPortForwardingConnectionSetupService portsConnectionService;
	private String connectionId;
	private HostForwardingConnection portsConnection;
	private IPortsSettings portsSettings = PortsSettingsImpl.getInstance();
	private Session session;
	private CompletableFuture<Void> onStopFuture = new CompletableFuture<Void>();
	/**
	 * Port numbers already asked about for auto-sharing, so each prompt appears at most once until
	 * start() or stop() clears the set.
	 */
	private Set<Integer> autoCheck = new HashSet<Integer>();
	private UpsellDetails upsellDetails;
	/**
	 * Port numbers shared during this session; refresh creates new PortDetail objects, so
	 * showNotificationsIfNeeded re-shares ports by number.
	 */
	protected HashSet<Integer> sessionSharedPorts = new HashSet<Integer>();

	public AbstractProcessService() {
		Arrays.sort(allowedPorts);
	}

	/**
	 * Climbs to an ancestor of the IDE process, then visits all of that ancestor's descendants and
	 * attaches each one's open ports; returns that ancestor first, then its descendants, or an
	 * empty list when the own PID is not in the process map.
	 */
	public List<IProcessDetails> refreshActiveProcesses() {

		List<IProcessDetails> result = new ArrayList<IProcessDetails>();

		Map<Integer, ProcessDetails> processes = findProcesses();
		int processID = getProcessID();
		processID = getParentPID(processID, processes);

		if (processID != -1) {
			Map<Integer, Set<Integer>> ports = findOpenPorts();

			ProcessDetails mainProcess = getProcessWithPorts(processID, processes, ports);
			if (mainProcess != null) {
				result.add(mainProcess);
			}

			Set<ProcessDetails> children = findChildren(mainProcess.getPid(), processes);
			// Worklist traversal: take any queued child, attach its ports, and queue its own
			// children; a HashSet gives no set order.
			while (!children.isEmpty()) {
				ProcessDetails nextChild = children.iterator().next();
				children.remove(nextChild);
				getProcessWithPorts(nextChild.getPid(), processes, ports);
				Set<ProcessDetails> nextChildren = findChildren(nextChild.getPid(), processes);
				children.addAll(nextChildren);
				result.add(nextChild);
			}

		}

		return result;
	}

	@Override
	public List<PortDetail> getActivePorts() {
		// The TreeSet sorts by PortDetail's natural ordering and drops compare-equal entries; the
		// new list is separate from currentPorts.
		return new ArrayList<PortDetail>(new TreeSet<PortDetail>(currentPorts));
	}

	@Override
	public List<PortDetail> getSharedPorts() {
		// The list cannot be modified, but its elements are the same PortDetail objects, so stop()
		// clears their shared flags through it.
		return Collections.unmodifiableList(new ArrayList<PortDetail>(currentPorts.stream()
				.filter(next -> next.isShared())
				.collect(Collectors.toList())));
	}

	/**
	 * True on a private edge server; otherwise only when the team manager is online and at least
	 * one of the user's teams has not expired.
	 */
	public boolean allowSharing() {
		if (CodeTogetherURLService.isPrivateEdgeServer())
			return true;
				
		TeamManager teamManager = TeamContainerManager.getInstance().getFor(session.project).getManager();
		
		if (teamManager == null || !teamManager.isOnline() || teamManager.getMyTeamsIDs().size() == 0)
			return false;
		
		List<String> activeTeams = teamManager.getMyTeamsIDs().stream()
			.filter(next -> !teamManager.isTeamExpired(next))
			.collect(Collectors.toList());
		
		if (activeTeams.size() > 0) {
			return true;
		}		
		
		return false;
	}

	/**
	 * Calls ProcessHandle.current().pid() by reflection and falls back to the RuntimeMXBean name,
	 * for example "12345@host" gives 12345; returns -1 when both fail.
	 */
	protected int getProcessID() {
		long pid = -1;
		try {
			try {  
				Class<?> handleClass = getClass().getClassLoader()
	                    .loadClass("java.lang.ProcessHandle"); //$NON-NLS-1$
	        	Method currentMethod = handleClass.getDeclaredMethod("current"); //$NON-NLS-1$
	        	Object handleInstance = currentMethod.invoke(null);
				Method pidMethod = handleClass.getDeclaredMethod("pid"); //$NON-NLS-1$
				pid = (Long)pidMethod.invoke(handleInstance);
			} catch (Exception e) { /* Not JDK 9 */ }
			
			if (pid == -1) {
				try { 
					String pidOnHost = ManagementFactory.getRuntimeMXBean().getName();
					int loc = pidOnHost.indexOf('@');
					// With no '@', indexOf gives -1, substring throws, the exception is swallowed
					// and pid stays -1.
					pid = Long.parseLong(pidOnHost.substring(0, loc));
				} catch (Exception e) {}			
			}
		} catch (Throwable e) {}
		
		return (int) pid;
	}

	/**
	 * Adds the scanned ports into the ProcessDetails held in the map; returns null for an unknown
	 * pid.
	 */
	protected ProcessDetails getProcessWithPorts(int pid, Map<Integer, ProcessDetails> processes,
			Map<Integer, Set<Integer>> ports) {

		ProcessDetails result = processes.get(pid);
		if (result != null && ports.containsKey(pid)) {
			result.getPorts().addAll(ports.get(pid));
		}
		return result;
	}

	/**
	 * Scans every process on each call, so the traversal costs one full scan per visited process.
	 */
	protected Set<ProcessDetails> findChildren(int parentID, Map<Integer, ProcessDetails> processes) {
		Set<ProcessDetails> childProcess = new HashSet<ProcessDetails>();
		for (ProcessDetails proc : processes.values()) {
			if (proc.getPpid() != parentID)
				continue;
			childProcess.add(proc);
		}
		return childProcess;
	}

	protected abstract Map<Integer, Set<Integer>> findOpenPorts();

	protected abstract Map<Integer, ProcessDetails> findProcesses();

	/**
	 * Climbs the ppid chain but stops two levels below the root PID. Example with constraint 1 and
	 * the chain 600→500→400→1: from 600 it moves to 500; then 500's parent 400 has ppid 1, so it
	 * stops and returns 500. It also stops before an ancestor that is missing from the map.
	 */
	protected int getParentPID(int pid, Map<Integer, ProcessDetails> processes) {
		ProcessDetails processDetails = processes.get(pid);
		if (processDetails == null)
			return -1;

		while (processDetails.getPpid() > parentConstraint && processes.containsKey(processDetails.getPpid())) {
			ProcessDetails nextProcessDetails = processes.get(processDetails.getPpid());
			if (nextProcessDetails.getPpid() == parentConstraint
					|| !processes.containsKey(nextProcessDetails.getPpid())) {
				break;
			}
			processDetails = nextProcessDetails;
		}

		return processDetails.getPid();
	}

	@Override
	public synchronized void addListener(IPortsChangedListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	@Override
	public synchronized void removeListener(IPortsChangedListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void stop() {
		if (session != null)
			HostPortsContainerManager.getInstance().unregister(session);
		connection = null;
		session = null;
		getSharedPorts().forEach(next -> next.setShared(false));
		sessionSharedPorts.clear();
		portsService = null;
		connectionId = null;
		shouldRun = false;
		currentPorts.clear();
		listeners.clear();
		if (onStopFuture != null && !onStopFuture.isDone()) {
			onStopFuture.complete(null);
		}
		if (portsConnection != null) {
			portsConnection.disconnect();
			portsConnection = null;
		}
		upsellDetails = null;
		autoCheck.clear();
	}

	@Override
	public void start(IBackendConnection connection) {
		if (this.connection != null)
			return;
		firstPortCheck = true;
		autoCheck.clear();		
		this.connection = connection;
		this.session = SessionManager.getInstance().getFor(connection);
		shouldRun = true;
		upsellDetails = getUpsellDetails();		
		// The two service lookups finish independently, so polling can begin before portsService
		// arrives; sharePort and the end of refreshPorts do nothing while it is null.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				
				AbstractProcessService.this.connection.getService(IPortForwardingService.class).thenAccept(proxy -> {
					portsService = proxy;
				});

				AbstractProcessService.this.connection.getService(IPortForwardingConnectionSetupService.class).thenAccept(proxy -> {
					portsConnectionService = proxy;
					portsConnectionService.getFwdConnectionID().thenAccept(connectionId -> {
						AbstractProcessService.this.connectionId = connectionId;
						// Without a connection ID, or once stop() has cleared the session, no
						// forwarding connection or polling thread is created.
						if (AbstractProcessService.this.connectionId == null || AbstractProcessService.this.session == null)
							return;
						try {
							portsConnection = new HostForwardingConnection(connectionId,
									session, AbstractProcessService.this);
							portsSettings.getPorts(true);
							job = new CheckOpenPortsJob();
						} catch (Exception e) {
							CodeTogetherCore.log(e);
						}
					});
				});
				
			}
		}, 1500);
	}

	/**
	 * Returns null, meaning no upsell, on a private edge server or when any team is active. When
	 * all teams have expired, it uses the first expired team's renew URI with trial false;
	 * otherwise it uses the default link with trial true. It needs session, which start() sets
	 * first.
	 */
	private UpsellDetails getUpsellDetails() {
		if(CodeTogetherURLService.isPrivateEdgeServer())
			return null;
		String link = "https://www.codetogether.com/gJSN/team/start"; //$NON-NLS-1$
		boolean trial = true;
		TeamManager teamManager = TeamContainerManager.getInstance().getFor(session.project).getManager();
		if (teamManager != null && teamManager.isOnline() && teamManager.getMyTeamsIDs().size() > 0) {
			List<String> activeTeams = teamManager.getMyTeamsIDs().stream()
					.filter(next -> !teamManager.isTeamExpired(next))
					.collect(Collectors.toList());
			if (activeTeams.size() > 0) {
				return null;
			}
			if (activeTeams.size() == 0) {
				String expiredTeam = teamManager.getMyTeamsIDs().stream()
						.filter(next -> teamManager.isTeamExpired(next))
						.findFirst().orElse(null);
				if (expiredTeam != null) {
					link = teamManager.getRenewURI(expiredTeam);
					trial = false;
				}
			}		
		}
		return new UpsellDetails(link, trial);
	}
	
	@Override
	public void sharePort(PortDetail portDetail) {
		if (portsService != null) {
			portDetail.setShared(true);
			portsService.sharedPortsChanged();
			firePortsChanged();
			sessionSharedPorts.add(portDetail.getPort());
			if (!portsConnection.hasStartedConnect() && !portsConnection.isConnected()) {
				portsConnection.connect(session.portsUrl);
			}
		}
	}

	@Override
	public void unSharePort(PortDetail portDetail) {
		if (portsService != null) {
			portDetail.setShared(false);
			portsService.sharedPortsChanged();
			processStopSharePort(portDetail);
			firePortsChanged();
		}
	}

	private void processStopSharePort(PortDetail portDetail) {
		if (portsConnection != null) {
			portsConnection.stopPort(portDetail);
		}			
	}

	/**
	 * Shares the lock with addListener and removeListener, so the list is not changed during
	 * iteration; listeners run on the caller's thread.
	 */
	private synchronized void firePortsChanged() {
		for (IPortsChangedListener next : listeners) {
			next.portsChanged();
		}
	}

	@Override
	public String getConnectionID() {
		return connectionId;
	}

	@Override
	public byte[] encrypt(byte[] data) {
		// Returns null when the service has not started or has been stopped.
		if (connection == null)
			return null;
		return connection.encryptRaw(data);
	}

	@Override
	public byte[] decrypt(byte[] data) {
		if (connection == null)
			return null;
		return connection.decryptRaw(data);
	}

	@Override
	public void addToManualPortList(PortDetail port) {
		portsSettings.addPort(port);
		currentPorts.add(port);
		firePortsChanged();
	}

	@Override
	public void removeFromManualPortList(PortDetail port) {
		portsSettings.removePort(port);
		if (port.isShared()) {
			port.setShared(false);
			portsService.sharedPortsChanged();
		}
		currentPorts.remove(port);
		firePortsChanged();
	}

	/**
	 * Marks the port manual as a side effect. The port counts as open if the forwarding connection
	 * already carries it or a TCP connect to localhost succeeds; on failure a shared port is
	 * unshared and its forwarding is stopped.
	 */
	public boolean isOpen(PortDetail port) {
		port.setManual(true);
		if (portsConnection.isConnected(port))
			return true;
		try {		
		    Socket s = null;
		    try {
		        s = new Socket("localhost", port.getPort()); //$NON-NLS-1$
		    } finally {
		        if (s != null) {          
		            s.close();
		        }
		    }
		} catch (IOException e) {
			if (port.isShared()) {
				port.setShared(false);
				processStopSharePort(port);
			}
		    return false;
		}
		return true;
	}

	@Override
	public String getUUID() {
		if (session != null)
			return session.uuid;
		return null;
	}

	@Override
	public Project getProject() {
		if (session != null)
			return session.project;
		return null;
	}

	@Override
	public CompletableFuture<Void> onStop() {
		return onStopFuture;
	}

	@Override
	public boolean shouldReconnect() {		
		if (connection != null && connection.allowReconnect() && !connection.isTimeLimitReached()) {
			 return true;
		} else {
			 return false;
		}
	}
	
	@SuppressWarnings("nls")
	public boolean shouldShowUpsell() {
		if (upsellDetails == null)
			return false;
		// Once upsellDisplayed() stores "true", this preference keeps the notice from showing
		// again.
		boolean showedUpsellBefore = "true".equals(SettingsService.getInstance().getPreference(SHOWED_UPSELL, "false"));
		return !showedUpsellBefore;
	}
	
	public void upsellDisplayed() {
		try {
			SettingsService.getInstance().storePrefToFile(SHOWED_UPSELL, "true");
		} catch (Exception e) {
			CodeTogetherCore.log(e);
		}
	}
	
	@Override
	public void refresh() {
		refreshPorts();
	}

	/**
	 * Builds the candidate set and compares it with currentPorts, first by size and then with
	 * removeAll. On a change it rebuilds the set, because removeAll may have emptied it, and then
	 * replaces currentPorts.
	 */
	private void refreshPorts() {
		List<IProcessDetails> activeProcesses = refreshActiveProcesses();
		Set<PortDetail> activePorts = new TreeSet<PortDetail>();
		// Sharing is copied from the old objects because each refresh creates new PortDetail
		// instances.
		Set<PortDetail> sharedPorts = new TreeSet<PortDetail>(currentPorts.stream()
				.filter(next -> next.isShared())
				.collect(Collectors.toList()));
		
		// Shared if a compare-equal port was shared before, or if settings mark it for auto-share.
		Function<PortDetail, Boolean> isShared = detail -> sharedPorts.contains(detail) || portsSettings.isAutoSharePort(detail);
		
		// The process scan has already run; this discards its result if stop() happened during the
		// scan.
		if (!shouldRun)
			return;
		for (IProcessDetails next : activeProcesses) {
			List<Integer> ports = next.getPorts().stream()
					.filter(nextPort -> Arrays.binarySearch(allowedPorts, nextPort) >= 0)
					.collect(Collectors.toList());
			for (int nextPort : ports) {
				PortDetail portDetail = new PortDetail(next.getName(), nextPort);					
				portDetail.setShared(isShared.apply(portDetail));
				activePorts.add(portDetail);
			}
		}
		Set<PortDetail> portsFromSettings = getPortsFromSettings();
		activePorts.addAll(portsFromSettings);
	
		boolean changed = false;
		// Example: current {3000} and active {3000, 8080} differ in size; for equal sizes,
		// anything left after removeAll means the members differ.
		if (activePorts.size() != currentPorts.size()) {
			changed = true;
		} else {
			activePorts.removeAll(currentPorts);
			if(!activePorts.isEmpty())
				changed = true;
		}
		if (changed) {
			activePorts.clear();
			for (IProcessDetails next : activeProcesses) {
				List<Integer> ports = next.getPorts().stream()
						.filter(nextPort -> Arrays.binarySearch(allowedPorts, nextPort) >= 0)
						.collect(Collectors.toList());
				for (int nextPort : ports) {
					PortDetail portDetail = new PortDetail(next.getName(), nextPort);
					portDetail.setShared(isShared.apply(portDetail));
					activePorts.add(portDetail);
				}
			}
			// A settings port is added only when no scanned port has the same number, so the
			// scanned entry with its process name wins.
			portsFromSettings.forEach(settingsPort -> {
				PortDetail found = activePorts.stream()
						.filter(nextActive -> nextActive.getPort() == settingsPort.getPort())
						.findAny()
						.orElse(null);
				if (found == null)
					activePorts.add(settingsPort);
			});			
			
			// After this loop, currentPorts holds only the ports that have vanished.
			for (Iterator<PortDetail> iterator = currentPorts.iterator(); iterator.hasNext();) {
				PortDetail next = iterator.next();
				if (activePorts.contains(next))
					iterator.remove();
			}
			
			// Vanished ports that the forwarding connection still carries are kept; the others
			// have their forwarding stopped.
			Set<PortDetail> connectedPorts = new HashSet<>();
			if(!currentPorts.isEmpty()) {
				for(PortDetail nextToStop : currentPorts) {
					if(portsConnection.isConnected(nextToStop)) {						
						connectedPorts.add(nextToStop);
						continue;
					}
					processStopSharePort(nextToStop);
				}
			}

			currentPorts.clear();
			currentPorts.addAll(connectedPorts);
			currentPorts.addAll(activePorts);
			
			showNotificationsIfNeeded();

			if (!shouldRun)
				return;
			// Early after start, portsService may still be null; listeners are then not notified
			// for this change.
			if (connection == null || portsService == null)
				return;
			firePortsChanged();
			portsService.sharedPortsChanged();
			if (!portsConnection.hasStartedConnect() && !portsConnection.isConnected())
				portsConnection.connect(session.portsUrl);
		}
	}

	private Set<PortDetail> getPortsFromSettings() {
		// Each settings port is probed with isOpen, which also marks it manual.
		Set<PortDetail> ports = portsSettings.getPorts(false);
		ports.stream().forEach(next -> next.setOpen(isOpen(next)));
		return ports;
	}

	/**
	 * Skipped on the first check. Without sharing rights it shows the one-time upsell. With
	 * sharing rights it re-shares ports shared earlier in this session and asks once about
	 * auto-sharing for each newly detected port that is neither manual nor shared.
	 */
	private void showNotificationsIfNeeded() {
		if(firstPortCheck)
			return;
		
		if (!allowSharing()) {
			if (shouldShowUpsell()) {
				// The AtomicReference lets the action lambdas hide a notification that is only
				// created later, on the UI thread.
				AtomicReference<Notification> notification = new AtomicReference<>();
				// Actions match the options by position: the first opens the upsell url in a
				// browser, the second only dismisses.
				Runnable[] actions = {
						() -> {
							upsellDisplayed();
							if (notification.get() != null)
								notification.get().hideBalloon();
							BrowserUtil.browse(upsellDetails.url);
						},
						() -> {
							upsellDisplayed();
							if (notification.get() != null)
								notification.get().hideBalloon();
						}
					};
					
					String[] options = new String[] { 
						"Unlock Teams",   //$NON-NLS-1$
						"Not now" }; //$NON-NLS-1$

					String message =  "CodeTogether can securely share local servers to guests. Upgrade to CodeTogether Teams to unlock this advanced feature?";
					
					if (upsellDetails.url == null) {
						actions =  new Runnable[] {
							() -> {
								upsellDisplayed();
								if (notification.get() != null)
									notification.get().hideBalloon();
							}
						};						
						message = "CodeTogether can securely share local servers to guests. Ask your Team owner to renew your CodeTogether Teams account to unlock this advanced feature.";
						options = new String[] { 
							"Close" }; //$NON-NLS-1$
					}
					final String[] targetOptions = options;					
					final String targetMessage = message;
					final Runnable[] targetActions = actions;
					UIUtils.runInUIAsync(() -> {					
						notification.set(CodeTogetherNotifier.showConfirm(
							"Local Server", 
							targetMessage, 
							getProject(),
							targetOptions,
							targetActions));
					});
					
			}
			return;
		}
		for (PortDetail next : currentPorts) {
			if (sessionSharedPorts.contains(next.getPort())) {
				sharePort(next);
				continue;				
			}
			if (!next.isManual() && 
				!next.isShared() && 
				portsSettings.shouldAskToAutoShare(next) 
				&& !autoCheck.contains(next.getPort())) {
				// Recorded before the prompt appears, so later refreshes do not prompt again while
				// this prompt is still open.
				autoCheck.add(next.getPort());
				UIUtils.runInUIAsync(() -> {
					AtomicReference<Notification> confirmNotification = new AtomicReference<>();
					confirmNotification.set(CodeTogetherNotifier.showConfirm(
						"Local Server", 
						"\" " + next.toString() + " \" has been detected. Would you like to automatically share it?",  //$NON-NLS-1$ //$NON-NLS-2$
						getProject(),  
						new String[] { 
							"Always", 
							"Share Once", 
							"Close"}, 
						new Runnable[] { 
							() -> { 
								// "Always" stores auto-share, so later refreshes mark the port
								// shared through isShared; "Close" stores false.
								portsSettings.setAutoSharePort(next, true); 
								sharePort(next);
								if (confirmNotification.get() != null)
									confirmNotification.get().hideBalloon();
							}, 
							() -> { 
								sharePort(next); 
								if (confirmNotification.get() != null)
									confirmNotification.get().hideBalloon();
							},
							() -> { 
								portsSettings.setAutoSharePort(next, false); 
								if (confirmNotification.get() != null)
									confirmNotification.get().hideBalloon();
							}}));
				});		
			}
		}
	}
}
