/*
 * Lists every remote service with its outbound interface, an optional callback interface and
 * implementation, and the endpoint path it is reached on. Each constructor overload fills in
 * defaults and passes everything to the five-argument one: no callback, no generic path, no dash
 * conversion. getPath returns the shared generic path when an entry has one, else "/services/"
 * plus getName. valueOf(Class) goes the other way and finds the first entry whose outbound or
 * callback interface is the given class.
 */
package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.idetoide.comms.IClIncomingAPI;
import com.privavik.codetogether.idetoide.comms.IClOutboundAPI;
import com.privavik.codetogether.idetoide.ports.ClPortForwardingEventsClient;
import com.privavik.codetogether.idetoide.services.ClBackendAVEventsHandler;
import com.privavik.codetogether.idetoide.services.ClConsoleServiceClient;
import com.privavik.codetogether.idetoide.services.ClEditingEventsHandler;
import com.privavik.codetogether.idetoide.services.ClFileSystemClient;
import com.privavik.codetogether.idetoide.services.ClFileSystemWatcherClient;
import com.privavik.codetogether.idetoide.services.ClMarkerEventClient;
import com.privavik.codetogether.idetoide.services.ClPresenceServiceClient;
import com.privavik.codetogether.idetoide.services.ClRoomService;
import com.privavik.codetogether.idetoide.services.ClRunEventClient;
import com.privavik.codetogether.idetoide.services.ClSearchInWorkspaceClient;
import com.privavik.codetogether.idetoide.services.ClTerminalEventsClient;
import com.privavik.codetogether.idetoide.services.ClTestEventClient;
import com.privavik.codetogether.idetoide.services.abap.ClAbapEvents;

public enum ClServices {
		/**
		 * Entries declared with a single interface have null callback interface and
		 * implementation.
		 */
		session(IClSessionService.class),
		/**
		 * Entries with a generic path share the "/services/generic" endpoint instead of having one
		 * named after the entry.
		 */
		session_state(IClSessionStateService.class, "/services/generic"),
		filesystem(IClFileSystem.class, IClFileSystemClient.class, ClFileSystemClient.class),
		presence(IClPresenceService.class, IClPresenceServiceClient.class, ClPresenceServiceClient.class),
		editing(IClEditingService.class),
		editing_events(IClEditingEventsBroadcaster.class, IClEditingEvents.class, ClEditingEventsHandler.class),
		room_manager(IClRoomManager.class),
		room_broadcaster(IClRoomBroadcaster.class, IClRoomService.class, ClRoomService.class),
		marker_events(IClMarkerService.class, IClMarkerEventsClient.class, ClMarkerEventClient.class),
		languages(IClLanguageContributionService.class),
		completion(IClCompletionService.class),
		/**
		 * The trailing true turns underscores into dashes, so this entry's path is
		 * "/services/search-in-workspace".
		 */
		search_in_workspace(IClSearchInWorkspaceServer.class, IClSearchInWorkspaceClient.class, ClSearchInWorkspaceClient.class, true),
		fs_watcher(IClFileSystemWatcher.class, IClFileSystemWatcherClient.class, ClFileSystemWatcherClient.class, true),
		console(IClConsoleService.class),
		/**
		 * Several entries use the bare IClOutboundAPI as their outbound interface and are told
		 * apart only by their callback types.
		 */
		console_events(IClOutboundAPI.class, IClConsoleServiceClient.class, ClConsoleServiceClient.class),
		terminal(IClTerminalService.class, "/services/generic"),
		terminal_events(IClOutboundAPI.class, IClTerminalEventsClient.class, ClTerminalEventsClient.class, "/services/generic"),
		port_forwarding(IClPortForwardingService.class, "/services/generic"),
		port_forwarding_events(IClOutboundAPI.class, IClPortForwardingEventsClient.class, ClPortForwardingEventsClient.class, "/services/generic"),
		port_forwarding_connection(IClPortForwardingConnectionSetupService.class),
		abap_service(IClAbapService.class, "/services/generic"),
		abap_events(IClOutboundAPI.class, IClAbapEvents.class, ClAbapEvents.class, "/services/generic"),
		run(IClRunService.class, "/services/generic"),
		run_events(IClOutboundAPI.class, IClRunEventClient.class, ClRunEventClient.class, "/services/generic"),
		tests(IClTestService.class, "/services/generic"),
		tests_events(IClOutboundAPI.class, IClTestEventClient.class, ClTestEventClient.class, "/services/generic"),
		av_manager(IClBackendAVManager.class, IClBackendAVEvents.class, ClBackendAVEventsHandler.class);
	
	private final Class<?> serviceInterface;

	private final Class<?> callbackInterface;

	private final Class<?> callbackImpl;

	/**
	 * False unless an entry passes true; only getName reads it.
	 */
	private final boolean underscoreToDash;

	/**
	 * Null means the entry has its own path; non-null makes isGeneric true and replaces the
	 * derived path.
	 */
	private final String genericPath;
	
	private ClServices(Class<? extends IClOutboundAPI> serviceInterface,
			Class<? extends IClIncomingAPI> callbackInterface,
			Class<? extends IClIncomingAPI> callbackImpl) {
		this(serviceInterface, callbackInterface, callbackImpl, null, false);
	}
	
	private ClServices(Class<? extends IClOutboundAPI> serviceInterface,
			Class<? extends IClIncomingAPI> callbackInterface,
			Class<? extends IClIncomingAPI> callbackImpl,
			boolean underscoreToDash) {
		this(serviceInterface, callbackInterface, callbackImpl, null, underscoreToDash);
	}

	private ClServices(Class<? extends IClOutboundAPI> serviceInterface,
			Class<? extends IClIncomingAPI> callbackInterface,
			Class<? extends IClIncomingAPI> callbackImpl,
			String genericPath) {
		this(serviceInterface, callbackInterface, callbackImpl, genericPath, false);
	}
	
	private ClServices(Class<? extends IClOutboundAPI> serviceInterface,
			Class<? extends IClIncomingAPI> callbackInterface,
			Class<? extends IClIncomingAPI> callbackImpl,
			String genericPath,
			boolean underscoreToDash) {
		this.serviceInterface = serviceInterface;
		this.callbackInterface = callbackInterface;
		this.callbackImpl = callbackImpl;
		this.genericPath = genericPath;
		this.underscoreToDash = underscoreToDash;
	}
	
	/**
	 * Delegates to the boolean overload, which also leaves callbacks and generic path null.
	 */
	private ClServices(Class<? extends IClOutboundAPI> serviceInterface) {
		this(serviceInterface, false);
	}
	
	private ClServices(Class<? extends IClOutboundAPI> serviceInterface, String genericPath) {
		this(serviceInterface, null, null, genericPath, false);
	}
	
	private ClServices(Class<? extends IClOutboundAPI> serviceInterface, boolean underscoreToDash) {
		this(serviceInterface, null, null, null, underscoreToDash);
	}
	
	public Class<?> getOutboundInterface() {
		return serviceInterface;
	}
	
	public Class<?> getCallbackInterface() {
		return callbackInterface;
	}
	
	public Class<?> getCallbackImpl() {
		return callbackImpl;
	}

	/**
	 * Example: fs_watcher gives "fs-watcher", while editing_events keeps its underscore because
	 * its flag is false.
	 */
	public String getName() {
		String name = name();
		if (underscoreToDash) {
			name = name.replace('_', '-');
		}
		return name;
	}
	
	public boolean isGeneric() {
		return genericPath != null;
	}
	
	public String getGenericPath() {
		return genericPath;
	}

	public String getPath() {
		// Example: session gives "/services/session", and terminal gives "/services/generic"
		// whatever its name.
		return isGeneric() ? getGenericPath() : "/services/" + getName();
	}

	/**
	 * Entries are checked in declaration order and the first match wins, so IClOutboundAPI.class
	 * returns console_events; an unknown class gives null.
	 */
	public static ClServices valueOf(Class<?> interfaceClass) {
		for (ClServices next : values()) {
			Class<?> callback = next.getCallbackInterface();
			if (next.getOutboundInterface().equals(interfaceClass)
					|| (callback != null && callback.equals(interfaceClass))) {
				return next;
			}
		}
		return null;
	}
}
