/*
 * Drives the host's side of the collaboration presence view, both the tree and the styled-text
 * fallback, for one IDE project. The inner resolver answers the tree provider's questions about
 * participants, rooms, terminals, edit history and ports. It reads the service futures with getNow
 * so it never blocks. When the session connects, refreshContents() calls renderConnected(Session),
 * which resolves the presence, room and terminal services and attaches listeners to them. Each of
 * those listeners funnels into renderConnected(), which rebuilds the tree on the UI thread. User
 * actions in the view are forwarded to the room, editing, terminal and port services; a disconnect
 * unregisters the listeners and clears them.
 */
package com.privavik.codetogether.ui.window;

import com.privavik.codetogether.alerts.AlertsEventBus;
import com.privavik.codetogether.alerts.IAlertsListener;
import com.privavik.codetogether.apis.IEditingService;
import com.privavik.codetogether.apis.IPresenceService;
import com.privavik.codetogether.apis.IRoomService;
import com.privavik.codetogether.apis.structs.EditLocation;
import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.apis.structs.Room;
import com.privavik.codetogether.apis.structs.RoomLocation;
import com.privavik.codetogether.apis.structs.TerminalContext;
import com.privavik.codetogether.comms.BackendConnection;
import com.privavik.codetogether.comms.RpcWorkerPool;
import com.privavik.codetogether.ports.HostPortsContainerManager;
import com.privavik.codetogether.ports.PortDetail;
import com.privavik.codetogether.services.EditingService;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.terminal.ITerminalManager;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.IAuthenticationListener;
import com.privavik.codetogether.ui.IDEClientService;
import com.privavik.codetogether.ui.IIDEClientListener;
import com.privavik.codetogether.ui.SessionPermissions;
import com.privavik.codetogether.ui.dialog.FeedbackService;
import com.privavik.codetogether.ui.dialog.SharePortDialog;
import com.privavik.codetogether.ui.settings.TeamSettings;
import com.privavik.codetogether.ui.teams.services.AlertMessage;
import com.privavik.codetogether.ui.teams.services.ITeamSettings;
import com.privavik.codetogether.ui.teams.services.TeamContainerManager;
import com.privavik.codetogether.ui.teams.services.TeamManager;
import com.privavik.codetogether.ui.util.FirstSessionTracker;
import com.privavik.codetogether.ui.util.StyledTextBuilder;
import com.privavik.codetogether.util.CodeTogetherNotifier;
import com.privavik.codetogether.util.CodeTogetherURLService;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.codetogether.util.UIUtils;
import com.privavik.eclipse.lsp4j.Range;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.swing.JTextPane;

public class PresenceViewHostRenderer extends AbstractPresenceViewRenderer implements IIDEClientListener, IAuthenticationListener, IAlertsListener {

	/**
	 * Created once, lazily, in renderConnected(). It renames the host participant when the
	 * "username" team setting changes, and dispose() removes it.
	 */
	private ITeamSettings.ITeamSettingsListener teamSettingsListener;
	/**
	 * Resolved room service, set on each connected render. renderCodeOnYourOwn() and codeAlone()
	 * skip their work while it is still null.
	 */
	private IRoomService roomService;
	/**
	 * Resolved presence service, set by renderConnected(Session) and again in dispose().
	 * getEditHistory(), openSelectedFile() and updateParticipantName() dereference it, so they
	 * need a connected render to have run first.
	 */
	private IPresenceService presence;
	/**
	 * These three futures stay null until renderConnected() runs on a connected session. The
	 * resolver reads them with getNow(null), so an unfinished service simply looks absent.
	 */
	CompletableFuture<IPresenceService> presenceFuture;
	CompletableFuture<IRoomService> roomsServiceFuture;
	CompletableFuture<IEditingService> editingFuture;
	/**
	 * Assigned on connect and set back to null in the disconnected branch of refreshContents().
	 * The terminal methods below need it to be set.
	 */
	private ITerminalManager terminalManager;

	/**
	 * Gives the tree provider a host's-eye view of the session. The host always appears under the
	 * fixed participant id "host".
	 */
	private final class PresenceTreeResolver implements IPresenceTreeResolver {
	    @Override
		public boolean isHosting() {
			// Constant for this renderer, which only serves the hosting side.
			return true;
		}

		@Override
		public boolean isTeamBased() {
			Optional<Session> session = SessionManager.getInstance().getFor(project);
            if (!session.isPresent()) return false;
            // sessions without a team key are never team based
            if (session.get().clientService.getConnection().getSessionTeamKey() == null)
                return false;
            // otherwise, require an online team manager with at least one non-expired team
            TeamManager teamManager = TeamContainerManager.getInstance().getFor(session.get().project).getManager();
            // Expired teams are filtered out first. For example, teams [a, b] with b expired leave
            // [a], which is non-empty, so the result depends only on isOnline().
            List<String> activeTeams = teamManager.getMyTeamsIDs().stream()
                    .filter(next -> !teamManager.isTeamExpired(next))
                    .collect(Collectors.toList());
            return teamManager.isOnline() && !activeTeams.isEmpty();
		}
		
		@Override
		public boolean isSaaS() {
		    return CodeTogetherURLService.isCodeTogetherSaaSDeployment();
		}
		
		@Override
		public PresenceViewActions getActions() {
			return actions;
		}
		
		@Override
		public Map<String, Participant> getParticipants() {
			// getNow(null) yields null while the presence future is unfinished; in that case the
			// returned map holds only the host entry.
			IPresenceService presence = presenceFuture.getNow(null);
			Map<String, Participant> participants = new HashMap<String, Participant>();
            if (presence != null) {
                for (Participant next: presence.getParticipants())
                    participants.put(next.id, next);
            }
            // The synthetic host entry is put after the service participants, so it replaces any
            // service entry keyed "host". The key matches getMyParticipantID().
            Participant host = new Participant();
            host.id = "host";
            host.name = "You";
            participants.put("host", host);
            
            return participants;
		}
		
		@Override
		public String getMyParticipantID() {
			return "host";
		}
		
		@Override
		public Room getMyRoom() {
			IRoomService roomService = roomsServiceFuture.getNow(null);
			// Null until the room service future has completed.
			if (roomService == null) return null;
			return roomService.getHostRoom();
		}
		
		@Override
		public boolean canGoAlone() {
			return PresenceViewHostRenderer.this.canGoAlone();
		}
		
		@Override
		public List<Room> getRooms() {
			// Before the first connected render no futures exist, so no rooms are shown.
			if (presenceFuture == null) return Collections.emptyList();
            IPresenceService presence = presenceFuture.getNow(null);
            IRoomService roomService = roomsServiceFuture.getNow(null);
            if (roomService == null) return Collections.emptyList();
            // Empty rooms are dropped before sorting. For example, room A (3 participants, no
            // host) against room B (2 participants, host) hits the first rule, so B sorts first.
            // Room C (host alone) against room D (2 participants) matches neither host rule, so D
            // wins by size.
            List<Room> rooms = Arrays.<Room>asList(roomService.getKnownRooms()).stream()
            		.filter(
            				room -> room.participants.length > 0
            		)
            		.sorted(
            				(r1, r2) -> {
            					// among rooms with several participants, host room wins
            					if (r1.participants.length > 1 && r2.participants.length > 1) {
            						if (r1.containsHost()) return -1;
            						if (r2.containsHost()) return 1;
            					}
            					// among rooms with one participant, host room wins
            					if (r1.participants.length == 1 && r2.participants.length == 1) {
            						if (r1.containsHost()) return -1;
            						if (r2.containsHost()) return 1;
            					}
            					// otherwise, room with more participants wins
            					if (r1.participants.length > r2.participants.length)
            						return -1;
            					else if (r1.participants.length < r2.participants.length)
            						return 1;
            					// compare by first participant, fall back on ID
            					try {
	            					// If presence is still null or a lookup yields no participant,
	            					// the exception is caught. The two rooms are then ordered by
	            					// their first participant id instead.
	            					String n1 = presence.getParticipantByID(r1.participants[0]).name;
	            					String n2 = presence.getParticipantByID(r2.participants[0]).name;
	            					return n1.compareToIgnoreCase(n2);
            					} catch (Exception e) {
	            					return r1.participants[0].compareTo(r2.participants[0]);
            					}
            				}
            		)
            		.collect(Collectors.toList());
            return rooms;
		}
		
		@Override
		public List<TerminalContext> getTerminals() {
			// Requires terminalManager, which is only set while connected.
			TerminalContext[] contexts = terminalManager.getTerminalContexts();
			return Arrays.<TerminalContext>asList(contexts);
		}
		
		@Override
		public List<EditLocation> getModifiedFiles() {
            IPresenceService presence = presenceFuture.getNow(null);
            // Returns null, not an empty list, while the presence future is unfinished, so callers
            // must handle null.
            if (presence != null)
            	return presence.getEditHistory();
            return null;
		}

		@Override
		public List<PortDetail> getActiveProcesses() {
			Optional<Session> session = SessionManager.getInstance().getFor(project);
            if (!session.isPresent()) return Collections.emptyList();
	        // Without a session for this project, no ports are listed.
	        return HostPortsContainerManager.getInstance().getFor(session.get()).getProcessService().getActivePorts();
		}
		
		@Override
		public AlertMessage getLicenseMessage() {
	        Optional<Session> sessionOptional = SessionManager.getInstance().getFor(project);
	        if (sessionOptional.isPresent())
	            return sessionOptional.get().getSassLicenseAlert();
	        // No session means no license alert.
	        return null;
		}
		
		@Override
		public boolean isPseudoAlone() {
			IEditingService editingService = editingFuture.getNow(null);
			if (editingService == null)
				return false;
			// The pseudo-alone state lives on the concrete EditingService, hence the cast. The
			// answer is false until the editing future completes.
			return ((EditingService)editingService).getPseudoAloneManager().isPseudoAlone();
		}
	};

	/**
	 * The resolver is installed on the tree provider before this renderer registers with the
	 * session, authentication and alert event sources. portsListener is only created here; it is
	 * attached to a port service later, in renderConnected(Session).
	 */
	PresenceViewHostRenderer(JTextPane styledText, Project project, PresenceViewHost presenceViewHostCallback) {
		super(presenceViewHostCallback.getTree(), styledText, project);
		this.presenceViewHostCallback = presenceViewHostCallback;
		this.presenceTreeResolver = new PresenceTreeResolver();
		presenceViewHostCallback.getTreeProvider().setResolver(presenceTreeResolver);
		
		SessionManager.getInstance().addClientListener(this);
		AuthenticationService.getInstance().addListener(this);
		AlertsEventBus.getInstance().addListener(this);
		portsListener = () -> renderConnected();
	}

    @Override
	void resetListeners() {
	}

	@Override
    protected void renderConnected() {

        // Runs on the UI thread and does nothing unless a session is currently connected.
        UIUtils.runInUIAsync(() -> {
            getIfConnected().ifPresent(session -> {

                // The null check keeps the settings listener from being added again on each
                // re-render.
                if (teamSettingsListener == null) {
                    teamSettingsListener = (key, newValue,
                            localEvent) -> {
                        if ("username".equals(key)) {
                            updateParticipantName(newValue);
                        }
                    };
                    TeamSettings.getInstance().addTeamSettingsListener(teamSettingsListener);
                }
                                
                // The futures are stored first so the resolver's getNow calls can see them. The
                // join calls below then wait for the services to resolve.
                this.presenceFuture = session.clientService.getService(IPresenceService.class);
                this.roomsServiceFuture = session.clientService.getService(IRoomService.class);
                this.editingFuture = session.clientService.getService(IEditingService.class);
                IPresenceService presence = session.clientService.getService(IPresenceService.class).join();
                
                // join blocks this UI-thread task until the room service is available.
                this.roomService = session.clientService.getService(IRoomService.class).join();
                this.terminalManager = session.terminalManager;
                // Caches are cleared before the rebuild so the tree reflects the current services.
                // Expansion is set up after the reload and before the tree is shown.
                presenceViewHostCallback.getTreeProvider().clearCaches();
                presenceViewHostCallback.getTreeProvider().rebuildTree();
                presenceViewHostCallback.reloadTree();
                setupTreeExpansion();
                presenceViewHostCallback.showTree();
                
            });
        });

    }
	
	@Override
	protected void dispose() {
		// The settings listener is removed unconditionally. The rest only happens when
		// historyListener is set, which means renderConnected(Session) has run.
		if (teamSettingsListener != null) {
			TeamSettings.getInstance().removeTeamSettingsListener(teamSettingsListener);
		}
	    if (historyListener != null) {
    		// Any exception is swallowed, so unregistering stops quietly at the first failing
    		// step.
    		try {
    			AuthenticationService.getInstance().removeListener(this);
    			AlertsEventBus.getInstance().removeListener(this);
    			
                SessionManager.getInstance().getFor(project).ifPresent(session -> {
        	        // Re-resolves presence from the session, overwriting the field, before
        	        // removing the listeners from it.
        	        presence = session.clientService.getService(IPresenceService.class).join();
                    presence.removeEditHistoryListener(historyListener);
                    presence.removeParticipantsListener(participantsListener);
                    IRoomService room = session.clientService.getService(IRoomService.class).join();
                    room.removeRoomsChangedListener(roomsListener);
                    session.terminalManager.removeTerminalListener(terminalListener);
					HostPortsContainerManager.getInstance().getFor(session).getProcessService().removeListener(portsListener);

                });
    		} catch (Exception e) {
    			// Nothing to do
    		}
	    }
    }

    @Override
    protected void refreshContents() {
    	
        Optional<Session> session = SessionManager.getInstance().getFor(project);
        // A project without a session is treated exactly like a disconnected one.
        final IDEClientService.IDEClientStatus status = session.isPresent() ? session.get().clientService.getStatus() : IDEClientService.IDEClientStatus.disconnected;
        switch (status) {
        case connected:
            // Attaches the service listeners; those listeners then drive the later re-renders.
            renderConnected(session.get());
            break;
        case connecting:
            renderConnect(true);
            break;
        case disconnected:
        	// On a private edge server, "connecting" is shown only when the team manager is
        	// connecting and already has an active connection.
        	if (CodeTogetherURLService.isPrivateEdgeServer()) {
        		final TeamManager teamManager = TeamContainerManager.getInstance().getFor(project).getManager();
        		final TeamManager.TeamConnectionStatus teamConnectionStatus = teamManager.getStatus();
        		boolean connecting = teamConnectionStatus == TeamManager.TeamConnectionStatus.connecting && teamManager.getActiveConnection() != null;
        		renderConnect(connecting);
        	} else {
        		renderConnect(false);
        	}
            // dispose() runs first and also unregisters this renderer from authentication and
            // alert events. The listener fields are then nulled, so a later dispose() skips the
            // unregister block.
            dispose();
            this.historyListener = null;
            this.participantsListener = null;
            this.roomsListener = null;
            this.terminalManager = null;
            break;
        case reconnecting:
            renderReconnecting();
            break;
        }
    }

    private void renderConnected(Session session) {

        // Records that a session has been hosted before any services are resolved.
        FirstSessionTracker.sessionHosted();

        this.presence = session.clientService.getService(IPresenceService.class).join();
        this.roomService = session.clientService.getService(IRoomService.class).join();
        this.terminalManager = session.terminalManager;
        // Every service listener below ends in renderConnected(), which re-resolves the services
        // and rebuilds the tree asynchronously.
        this.participantsListener = participants -> {
            renderConnected();
        };
        this.presence.addParticipantsListener(participantsListener);
        this.historyListener = history -> {
            int historyHash = 0;
            // Folds the history URIs into an order-sensitive hash by shifting left and adding each
            // hashCode. For URI hashes 3 then 5 this gives (0<<1)+3 = 3, then (3<<1)+5 = 11. The
            // same formula is used in renderRecentlyModified(), so both must stay identical, or
            // every history event would look like a change and trigger a re-render.
            for (EditLocation next : history)
                historyHash = (historyHash << 1) + next.uri.hashCode();
            // The view is re-rendered only when the folded hash differs from the last one seen.
            if (historyHash != lastHistoryHash) {
                lastHistoryHash = historyHash;
                renderConnected();
            }
        };

        this.presence.addEditHistoryListener(historyListener);

        // Both room listeners ignore their argument and rely on haveRoomsChanged() to filter out
        // no-op events.
        this.roomsListener = changed -> {
            if (haveRoomsChanged()) {
                renderConnected();
            }
        };
        this.roomsLocationListener = changed -> {
            if (haveRoomsChanged()) {
                renderConnected();
            }
        };
        roomService.addRoomsChangedListener(roomsListener);
        roomService.addRoomLocationListener(roomsLocationListener);

        this.terminalListener = () -> renderConnected();
        this.terminalManager.addTerminalListener(terminalListener);
		// portsListener was created in the constructor and is attached only here.
		HostPortsContainerManager.getInstance().getFor(session).getProcessService().addListener(portsListener);

    }
    
    @Override
    void createStopAction(StyledTextBuilder builder) {
    	// Behaves the same as disconnect().
    	builder.addLink("Stop Session", () -> {
    		getIfConnected().ifPresent(session -> {
				String sessionId = session.uuid;
                session.clientService.disconnect();
				if (CodeTogetherURLService.isCodeTogetherSaaSDeployment() || FeedbackService.ALWAYS_SHOW_FEEDBACK)
					FeedbackService.getInstance().onExplicitSessionEnd(FeedbackService.FeedbackType.HOST, sessionId);
    		});
    	});
    }
    
    @Override
    void renderCodeOnYourOwn(StyledTextBuilder builder) {
    	// The link is offered only when the host's room holds more than one participant; a host
    	// alone in its room gets no link.
    	if (roomService != null && roomService.getHostRoom().participants.length > 1) {
    		builder.setLineIndent(10);
            builder.addLink("Edit on your own", () -> {
            	roomService.codeAlone();
            });
            builder.addLineBreak();
    	}
    }
    
    @Override
    protected void renderRecentlyModified(StyledTextBuilder builder) {
    	// Reads the edit history from the presence field, so a connected render must have run
    	// first.
    	List<EditLocation> history = getEditHistory();
    	if (history.isEmpty())
    		builder.addText("No files modified in this session");
    	else {
    	    boolean first = true;
    		// The hash is reset to 0 and refolded here so it matches what historyListener computes
    		// from 0. An empty history leaves the stored hash unchanged.
    		lastHistoryHash = 0;
    		for (EditLocation next: history) {
    		    // Writes ", " before every entry except the first.
    		    if (first)
    		        first = false;
    		    else
    		        builder.addText(", ");
    			lastHistoryHash = (lastHistoryHash << 1) + next.uri.hashCode();
    			// The click handler looks up the range at click time, using the first current
    			// history entry with the same uri. The captured range is used only if none is
    			// found.
    			builder.addLink(nameOf(next.uri), () -> {
    				Range range = next.range;
    				for (EditLocation candidate: getEditHistory()) {
    					if (candidate.uri.equals(next.uri)) {
    						range = candidate.range;
    						break;
    					}
    				}
    				openLocation(next.uri, range);
    			});
    		}
    	}
    }

	@Override
	public void alertsChanged() {
        UIUtils.runInUIAsync(() -> {
            getIfConnected().ifPresent(session -> {
                // Uses the same rebuild sequence as renderConnected(), but without re-resolving
                // services or touching listeners.
                presenceViewHostCallback.getTreeProvider().clearCaches();
                presenceViewHostCallback.getTreeProvider().rebuildTree();
                presenceViewHostCallback.reloadTree();
                setupTreeExpansion();
                presenceViewHostCallback.showTree();
            });
        });
	}
	
	/**
	 * Builds the text view directly from already-resolved services, so both arguments must be
	 * non-null. The sort matches the resolver's getRooms(), except that names come from the local
	 * participant map.
	 */
	public StyledTextBuilder createContentForConnected(IPresenceService presence, IRoomService roomService) {
		Map<String, Participant> participants = new HashMap<String, Participant>();
		for (Participant next: presence.getParticipants())
			participants.put(next.id, next);
		Participant host = new Participant();
		host.id = "host";
		host.name = "You";
		participants.put("host", host);
	
		List<Room> rooms = Arrays.<Room>asList(roomService.getKnownRooms()).stream()
				.filter(room -> room.participants.length > 0)
				.sorted(
						(r1, r2) -> {
							// among rooms with several participants, host room wins
							if (r1.participants.length > 1 && r2.participants.length > 1) {
								if (r1.containsHost()) return -1;
								if (r2.containsHost()) return 1;
							}
							// among rooms with one participant, host room wins
							if (r1.participants.length == 1 && r2.participants.length == 1) {
								if (r1.containsHost()) return -1;
								if (r2.containsHost()) return 1;
							}
							// otherwise, room with more participants wins
							if (r1.participants.length > r2.participants.length)
								return -1;
							else if (r1.participants.length < r2.participants.length)
								return 1;
							// compare by first participant, fall back on ID
							try {
								// A first participant missing from the map throws
								// NullPointerException, which falls back to comparing ids. For
								// example, "p1" sorts before "p2".
								String n1 = participants.get(r1.participants[0]).name;
								String n2 = participants.get(r2.participants[0]).name;
								return n1.compareToIgnoreCase(n2);
							} catch (Exception e) {
								return r1.participants[0].compareTo(r2.participants[0]);
							}
						}
				)
				.collect(Collectors.toList());
		
		// Passes "host" as the viewer's own id, the same id the resolver reports.
		return createCommonContent(participants, rooms, "host");
	}

	@Override
	protected void updateParticipantName(String userName) {
		getIfConnected().ifPresent(session -> {
			// Uses the presence field, so the host must already be connected.
			presence.updateParticipantName("host", session.uuid, userName);
		});
	}
	
	@Override
	protected void moveToRoom(Room room) {
		// Runs on the RPC worker pool so the blocking join happens off the caller's thread. The
		// connection is checked when the task actually runs.
		RpcWorkerPool.getInstance().add(() -> {
			getIfConnected().ifPresent(session -> {
				IRoomService roomService = session.clientService.getService(IRoomService.class).join();
				roomService.moveHostToRoom(room);
			});
		});
	}
	
	@Override
	protected void makeDriver() {
		RpcWorkerPool.getInstance().add(() -> {
			getIfConnected().ifPresent(session -> {
				IRoomService roomService = session.clientService.getService(IRoomService.class).join();
				// The room and the "host" id come from the resolver, so the room reflects whatever
				// the room future holds at that moment.
				Room myRoom = presenceTreeResolver.getMyRoom();
				String me = presenceTreeResolver.getMyParticipantID();
				roomService.makeDriver(myRoom.id, me);
			});
		});
	}

	@Override
	protected void rejoinDriver() {
		RpcWorkerPool.getInstance().add(() -> {
			getIfConnected().ifPresent(session -> {
				// The concrete EditingService owns the pseudo-alone manager, hence the cast.
				EditingService editingService = (EditingService)session.clientService.getService(IEditingService.class).join();
				editingService.getPseudoAloneManager().rejoinOthers();
			});
		});
	}
	
	@Override
	protected void moveEveryoneToRoom(Room room) {
		RpcWorkerPool.getInstance().add(() -> {
			getIfConnected().ifPresent(session -> {
				IRoomService roomService = session.clientService.getService(IRoomService.class).join();
				roomService.moveEveryoneToRoom(room);
			});
		});
	}
	
	@Override
	protected void codeAlone() {
		// Does nothing before the first connected render.
		if (roomService != null)
			roomService.codeAlone();
	}

	private List<EditLocation> getEditHistory() {
		// Requires the presence field to be set.
		return presence.getEditHistory();
	}

	@Override
	protected void openSelectedFile(Room room) {
		// The room's own selection takes priority; history is searched only when the selection is
		// null. openFileLocation() does the opposite.
		Range range = room.location.selection;
		if (range == null) {
			for (EditLocation candidate: presence.getEditHistory()) {
				if (candidate.uri.equals(room.location.location)) {
					range = candidate.range;
					break;
				}
			}
		}
		openLocation(room.location.location, range);
	}

	@Override
	protected void openLocation(String uri, Range range) {
		// Returns quietly for a null uri or when the project has no session.
		if (uri == null) return;
		
		Optional<Session> sessionOpt = SessionManager.getInstance().getFor(project);
        if (!sessionOpt.isPresent()) return;
        Session session = sessionOpt.get();

        try {
            // The uri is resolved on the calling thread. A FileNotFoundException is reported in
            // the catch below, while opening the editor happens later on the UI thread.
            VirtualFile file = session.modules.toFile(uri);
            UIUtils.runInUIAsync(() -> {
                FileEditor[] fileEditors = FileEditorManager.getInstance(project)
                    .openFile(file, true);
                if (range != null)
                    for (FileEditor editor : fileEditors) {
                        if (editor instanceof TextEditor)
                            EditorUtils.select((TextEditor)editor, range);
                    }
            });
        } catch (FileNotFoundException e) {
			String name = nameOf(uri);
			// No notification is shown when nameOf yields null.
			if (name != null)
				CodeTogetherNotifier.showError("[" + name + "] is no longer available; perhaps it was moved?", session.project);
        }
	}

    @Override
    public void stateChanged(boolean connected) {
        // This, authenticationChanged and proDetected all ignore their argument and rerun
        // refreshContents() on the UI thread.
        UIUtils.runInUIAsync(this::refreshContents);
    }

    @Override
    public Project getFor() {
        return project;
    }

	@Override
	public void authenticationChanged(boolean authenticated) {
        UIUtils.runInUIAsync(this::refreshContents);
	}
	
	@Override
	public void proDetected() {
        UIUtils.runInUIAsync(this::refreshContents);
	}
	
	@Override
	public boolean canGoAlone() {
		// A one-element array lets the lambda write the result back out.
		boolean[] canGoAlone = { false };
		getIfConnected().ifPresent(session -> {
			BackendConnection connection = session.clientService.getActiveSession();
			// The result is false when not connected, when there is no active backend connection,
			// or when the drive mode is HOST_ONLY.
			canGoAlone[0] = connection != null && connection.getPermissions().drive() != SessionPermissions.DriveMode.HOST_ONLY; 
		});
		return canGoAlone[0];
	}
	
	@Override
	public boolean canEdit() {
		// always true for the host
		return true;
	}
	
	@Override
	public void openFileLocation(Room room) {
		// Runs once the presence future completes. A room without a location opens nothing, and a
		// history entry's range overrides the room's selection.
		presenceFuture.thenAccept(presenceService -> {
			if (!room.containsLocation()) return;
			RoomLocation location = room.location;
			String uri = location.location;
			Range range = location.selection;
			for (EditLocation candidate: presenceService.getEditHistory()) {
				if (candidate.uri.equals(uri)) {
					range = candidate.range;
					break;
				}
			}
			openLocation(uri, range);
		});
	}
	
	@Override
	public void openEditLocation(EditLocation location) {
		// As in openFileLocation(), the first history entry with the same uri supplies the range;
		// otherwise the location's own range is used.
		presenceFuture.thenAccept(presenceService -> {
			Range range = location.range;
			for (EditLocation candidate: presenceService.getEditHistory()) {
				if (candidate.uri.equals(location.uri)) {
					range = candidate.range;
					break;
				}
			}
			openLocation(location.uri, range);
		});
	}
	
	@Override
	public void stopSharingTerminal(TerminalContext terminal) {
		// Requires terminalManager, which is only set while connected.
		terminalManager.stopSharing(terminal.id);
	}
	
	@Override
	public void focusTerminal(TerminalContext terminal) {
		terminalManager.focus(terminal.id);
	}


	@Override
	public boolean canRequestWriteTerminal() {
		// The host never asks for terminal write access, which is why requestWriteTerminal() is
		// empty.
		return false;
	}
	
	@Override
	public void requestWriteTerminal(TerminalContext terminal) {
	}
	
	@Override
	public void disconnect() {
		getIfConnected().ifPresent(session -> {
			// The uuid is read before disconnecting, so the feedback call gets the id of the
			// session being ended. Feedback is requested only on SaaS deployments or when the
			// always-show flag is set.
			String sessionId = session.uuid;
            session.clientService.disconnect();
			if (CodeTogetherURLService.isCodeTogetherSaaSDeployment() || FeedbackService.ALWAYS_SHOW_FEEDBACK)
				FeedbackService.getInstance().onExplicitSessionEnd(FeedbackService.FeedbackType.HOST, sessionId);
		});
	}
	
	@Override
	public void copyURLToClipboard() {
		// Delegates to the base class's invite action.
		executeInviteAction();
	}
	
	@Override
	public void showTree() {
		presenceViewHostCallback.showTree();
	}
	
	@Override
	public void showStyledText() {
		presenceViewHostCallback.showStyledText();
	}
	
	@Override
	public void startPortShare(PortDetail portDetail) {
		Optional<Session> session = SessionManager.getInstance().getFor(project);
		// Does nothing when the project has no session; stopPortShare() follows the same pattern.
		if (!session.isPresent()) return;
		HostPortsContainerManager.getInstance().getFor(session.get()).getProcessService().sharePort(portDetail);
	}
	
	@Override
	public void stopPortShare(PortDetail portDetail) {
		Optional<Session> session = SessionManager.getInstance().getFor(project);
		if (!session.isPresent()) return;
		HostPortsContainerManager.getInstance().getFor(session.get()).getProcessService().unSharePort(portDetail);
	}
	
	@Override
	public void addPort() {
		Optional<Session> session = SessionManager.getInstance().getFor(project);
		if (!session.isPresent()) return;

		UIUtils.runInUIAsync(() -> {
			// The dialog runs on the UI thread. Only a true result creates a port entry, using the
			// name and number from the dialog.
			SharePortDialog dialog = new SharePortDialog(HostPortsContainerManager.getInstance().getFor(session.get()).getProcessService());
			dialog.showAsync().thenAccept(result -> {
				if (result) {
					String serverName = dialog.getServerName();
					int portNumber = dialog.getPortNumber();
					PortDetail portDetail = new PortDetail(serverName, portNumber);
					// The entry is marked as manual before it is added to the manual port list.
					portDetail.setManual(true);
					HostPortsContainerManager.getInstance().getFor(session.get()).getProcessService().addToManualPortList(portDetail);
				}
			});
		});
	}
	
	@Override
	public void removePort(PortDetail port) {
		Optional<Session> session = SessionManager.getInstance().getFor(project);
		if (!session.isPresent()) return;
		UIUtils.runInUIAsync(() -> {
			// Index 1 ("No") is the default button; a return value of 0 means "Yes" was chosen.
			int dialog = Messages.showDialog("Do you want to remove the Shared Server: " + port.getName(),
					"Remove Shared Server", new String[] { "Yes", "No" }, 1,
					Messages.getInformationIcon());
			// Check if "User" selected YES
			if (dialog == 0) {
				// The removal runs on a daemon thread, off the UI thread, and does not keep the
				// JVM alive.
				Thread t = new Thread(() -> HostPortsContainerManager.getInstance().getFor(session.get()).getProcessService().removeFromManualPortList(port));
				t.setDaemon(true);
				t.start();
			}
		});
	}
	
	@Override
	public void refreshPorts() {
		Optional<Session> session = SessionManager.getInstance().getFor(project);
		if (!session.isPresent()) return;
		// The refresh runs through a DeferredTask rather than inline. The session captured here is
		// the one used when the task fires.
		DeferredTask task = new DeferredTask() {
			@Override
			protected void run() {
				HostPortsContainerManager.getInstance().getFor(session.get()).getProcessService().refresh();
			}
		};
		task.schedule(1);
	}
	
	@Override
	public boolean isTeamBased() {
		// Delegates to the resolver and falls back to false if there is none.
		if (this.presenceTreeResolver != null) {
			return presenceTreeResolver.isTeamBased();			
		}
		return false;
	}
	
	@Override
	public boolean isSaaS() {
	    // Gives the same answer as the resolver's isSaaS().
	    return CodeTogetherURLService.isCodeTogetherSaaSDeployment();
	}
}
