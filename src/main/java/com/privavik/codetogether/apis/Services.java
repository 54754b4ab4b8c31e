/*
 * Catalogs each remote service as an enum constant holding its API interface, an optional
 * implementation class and an optional generic path. The constructor overloads keep that pairing
 * typed: an implementation class is accepted only together with an IIncomingAPI interface, while
 * IOutboundAPI constants get a null implClass. getPath routes each constant either to its shared
 * generic path or to "/services/" plus the constant name. valueOf(Class) maps an interface back to
 * its constant by a linear scan.
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.comms.IConsoleOutputService;
import com.privavik.codetogether.comms.IIncomingAPI;
import com.privavik.codetogether.comms.IOutboundAPI;
import com.privavik.codetogether.idetoide.comms.IConsoleService;
import com.privavik.codetogether.ports.PortForwardingConnectionSetupService;
import com.privavik.codetogether.ports.RemotePortForwardingService;
import com.privavik.codetogether.services.BackendAVEventsHandler;
import com.privavik.codetogether.services.CompletionService;
import com.privavik.codetogether.services.ConsoleService;
import com.privavik.codetogether.services.EditingService;
import com.privavik.codetogether.services.FileEditService;
import com.privavik.codetogether.services.FileRevisionsService;
import com.privavik.codetogether.services.FileSearch;
import com.privavik.codetogether.services.FileSystem;
import com.privavik.codetogether.services.FileSystemWatcher;
import com.privavik.codetogether.services.FileUploadService;
import com.privavik.codetogether.services.LanguageServerService;
import com.privavik.codetogether.services.PreferencesService;
import com.privavik.codetogether.services.PresenceService;
import com.privavik.codetogether.services.RemoteTerminalService;
import com.privavik.codetogether.services.RoomService;
import com.privavik.codetogether.services.RunService;
import com.privavik.codetogether.services.SearchInWorkspaceService;
import com.privavik.codetogether.services.SessionService;
import com.privavik.codetogether.services.SessionStateService;
import com.privavik.codetogether.services.TestService;

/**
 * This is the core set of the services required
 * for editor's operation.
 *
 * Services without a generic path are served at
 * "/services/" followed by the constant's name.
 */
public enum Services {

	/**
	 * Has no generic path, so getPath gives "/services/session".
	 */
	session(ISessionService.class, SessionService.class),
	/**
	 * Several constants pass the same "/services/generic" string, so getPath returns one value for
	 * all of them, for example session_state, terminal and run.
	 */
	session_state(ISessionStateService.class, SessionStateService.class, "/services/generic"),
	/**
	 * Outbound-only constants such as this one use the single-argument constructor, which leaves
	 * implClass null.
	 */
	room_manager(IRoomManager.class),
	room_broadcaster(IRoomService.class, RoomService.class),
	filesystem(IFileSystem.class, FileSystem.class),
	filesystemclient(IFileSystemClient.class),
	file_revisions(IFileRevisions.class, FileRevisionsService.class),
	edit_lock_manager(IFileEditManager.class),
	edit_lock_broadcaster(IFileEditService.class, FileEditService.class),
	/**
	 * fs search for file names
	 */
	search(IFileSearchService.class, FileSearch.class),
	upload(IFileUploadService.class, FileUploadService.class),
	/**
	 * full text search across all files in the workspace
	 */
	search_in_workspace(ISearchInWorkspaceServer.class, SearchInWorkspaceService.class),
	search_in_workspace_events(ISearchInWorkspaceClient.class),
	/**
	 * participants API so that the host can track who the other participants are.
	 */
	participants(IParticipants.class),
	fs_watcher(IFileSystemWatcher.class, FileSystemWatcher.class),
	fs_watcher_events(IFileSystemWatcherEvents.class),

	editing(IEditingService.class, EditingService.class),
	editing_events(IEditingEvents.class),
	marker_events(IMarkerEvents.class),
	
	
	presence(IPresenceService.class, PresenceService.class),
	language_server(ILanguageServerService.class, LanguageServerService.class),
	completion(ICompletionService.class, CompletionService.class),
	console(IConsoleService.class, ConsoleService.class),
	console_events(IConsoleOutputService.class),
	
	terminal(IRemoteTerminalService.class, RemoteTerminalService.class, "/services/generic"),
	terminal_events(ITerminalService.class, "/services/generic"),
	
	port_forwarding(IRemotePortForwardingService.class, RemotePortForwardingService.class, "/services/generic"),
	port_forwarding_events(IPortForwardingService.class, "/services/generic"),
	port_forwarding_connection(IPortForwardingConnectionSetupService.class),
	/**
	 * Here the _events entry is the incoming one with an implementation, as with av_events, the
	 * reverse of the run and tests pairs.
	 */
	port_forwarding_connection_events(IPortForwardingConnectionSetupEvents.class, PortForwardingConnectionSetupService.class),
	
	/**
	 * Run configs and run events
	 */
	run(IRunService.class, RunService.class, "/services/generic"),
	run_events(IRunEventService.class, "/services/generic"),
	
	/**
	 * Test service and test events
	 */
	tests(ITestService.class, TestService.class, "/services/generic"),
	tests_events(ITestEventService.class, "/services/generic"),
	/**
	 * AV manager on the backend side.
	 */
	av_manager(IHostBackendAVManager.class),
	/**
	 * Backend AV events.
	 */
	av_events(IHostBackendAVEvents.class, BackendAVEventsHandler.class),
	
	preferences(IPreferenceService.class, PreferencesService.class, "/services/generic"),
	;
	
	/**
	 * Delegates with a null genericPath, so isGeneric is false and getPath falls back to the
	 * constant's name.
	 */
	Services(Class<? extends IIncomingAPI> interfaceClass_, Class<? extends IIncomingAPI> implClass_) {
		this(interfaceClass_, implClass_, null);
	}
	
	Services(Class<? extends IIncomingAPI> interfaceClass_, Class<? extends IIncomingAPI> implClass_, String genericPath_) {
		interfaceClass = interfaceClass_;
		implClass = implClass_;
		genericPath = genericPath_;
	}
	
	/**
	 * The (String) cast pins the call to the (Class, String) constructor instead of leaving the
	 * overload choice to a bare null.
	 */
	Services(Class<? extends IOutboundAPI> interfaceClass_) {
		this(interfaceClass_, (String)null);
	}
	
	/**
	 * Sets implClass to null, so getImplClass returns null for every constant built this way.
	 */
	Services(Class<? extends IOutboundAPI> interfaceClass_, String genericPath_) {
		interfaceClass = interfaceClass_;
		implClass = null;
		genericPath = genericPath_;
	}
	
	/**
	 * Typed as Class<?> because it may hold either an IIncomingAPI or an IOutboundAPI interface.
	 */
	private final Class<?> interfaceClass;
	/**
	 * Not final, unlike its neighbours, but only the constructors assign it. It is null for
	 * outbound-only constants.
	 */
	private Class<?> implClass;
	/**
	 * A null value means the constant has no shared path and is served under its own name.
	 */
	private final String genericPath;
	
	public Class<?> getInterfaceClass() {
		return interfaceClass;
	}
	
	public Class<?> getImplClass() {
		return implClass;
	}
	
	public boolean isGeneric() {
		return genericPath != null;
	}
	
	public String getGenericPath() {
		return genericPath;
	}
	
	/**
	 * For example, filesystem yields "/services/filesystem" and tests yields "/services/generic".
	 */
	public String getPath() {
		return isGeneric() ? getGenericPath() : "/services/" + name();
	}
	
	/**
	 * Overloads the implicit valueOf(String) with a Class parameter. It scans values() in
	 * declaration order and returns the constant whose interface equals the argument, which is
	 * unique because no interface is listed twice. It returns null rather than throwing when
	 * nothing matches, including for a null argument, since equals(null) is false.
	 */
	public static Services valueOf(Class<?> interfaceClass) {
		for (Services next : Services.values()) {
			if(next.getInterfaceClass().equals(interfaceClass)) {
				return next;
			}
		}
		return null;
	}
}
