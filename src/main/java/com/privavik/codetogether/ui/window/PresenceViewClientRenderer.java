/*
 * Drives the presence view for a participant who joined someone else's session, not the host. The
 * constructor fetches the room, presence, editing and terminal services from the backend
 * connection as futures and hooks listeners onto them once they resolve. Every listener ends in
 * refreshConnected, which rebuilds the tree on the UI thread. The inner resolver answers the
 * tree's queries without blocking by reading each future with getNow(null), while the styled-text
 * render methods block for up to 30 seconds. User actions are forwarded to the matching service
 * with thenAccept, so they run only once that service is available, and dispose removes the
 * listeners that are still set.
 */
package com.privavik.codetogether.ui.window;

import com.privavik.codetogether.apis.structs.EditLocation;
import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.apis.structs.Room;
import com.privavik.codetogether.apis.structs.RoomLocation;
import com.privavik.codetogether.apis.structs.TerminalContext;
import com.privavik.codetogether.idetoide.apis.IClBackendConnection;
import com.privavik.codetogether.idetoide.apis.IClEditingEvents;
import com.privavik.codetogether.idetoide.apis.IClPresenceService;
import com.privavik.codetogether.idetoide.apis.IClPresenceServiceClient;
import com.privavik.codetogether.idetoide.apis.IClRoomService;
import com.privavik.codetogether.idetoide.apis.IClTerminalEventsClient;
import com.privavik.codetogether.idetoide.ports.ClPortsContainer;
import com.privavik.codetogether.idetoide.ports.ClPortsContainerManager;
import com.privavik.codetogether.idetoide.services.ClEditingEventsHandler;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.idetoide.ui.ClIDEClientService;
import com.privavik.codetogether.ports.PortDetail;
import com.privavik.codetogether.ui.settings.TeamSettings;
import com.privavik.codetogether.ui.teams.services.AlertMessage;
import com.privavik.codetogether.ui.teams.services.ITeamSettings;
import com.privavik.codetogether.ui.teams.services.TeamContainerManager;
import com.privavik.codetogether.ui.teams.services.TeamManager;
import com.privavik.codetogether.ui.util.StyledTextBuilder;
import com.privavik.codetogether.ui.visuals.PseudoAloneManager;
import com.privavik.codetogether.util.CodeTogetherNotifier;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.codetogether.util.UIUtils;
import com.privavik.eclipse.lsp4j.Range;
import com.intellij.notification.Notification;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.JTextPane;

import org.wso2.lsp4intellij.requests.WorkspaceEditHandler;

/**
 * Client-side renderer; hosting-only operations such as stopping a terminal share or managing
 * ports are empty here.
 */
public class PresenceViewClientRenderer extends AbstractPresenceViewRenderer {

  private final PresenceViewClient presenceViewClientCallback;

  /**
   * Service futures come from the connection in the constructor. Readers either poll them with
   * getNow(null) and treat null as not ready, or wait on them with a 30-second timeout.
   */
  private CompletableFuture<IClPresenceService> presenceFuture;
  private CompletableFuture<IClPresenceServiceClient> presenceClientFuture;
  private CompletableFuture<IClRoomService> roomServiceFuture;
  private CompletableFuture<IClTerminalEventsClient> terminalClientFuture;
  private final ITeamSettings.ITeamSettingsListener teamSettingsListener;
  /**
   * Listener fields are cleared by resetListeners; dispose checks them for null before removing
   * them, so a reset listener is not removed.
   */
  protected IClPresenceServiceClient.IClParticipantsListener participantsListener;
  protected IClPresenceServiceClient.IClEditHistoryListener historyListener;
  IClRoomService.IClRoomsChangedListener roomsListener;
  IClRoomService.IClRoomLocationListener roomsLocationListener;
  private ClIDEClientService clientService;
  private ClSession clSession;
  private final CompletableFuture<IClEditingEvents> editing;
  /**
   * Both permissions are read once in the constructor, so a later permission change on the
   * connection is not seen here.
   */
  private boolean canDrive;
  private boolean canEdit;

  /**
   * Backs the tree provider. Each query reads the current service state without waiting, so until
   * a service resolves it returns empty or null data rather than blocking the UI.
   */
  final public class PresenceTreeResolver implements IPresenceTreeResolver {
    @Override
    public boolean isHosting() {
      // Always false because this renderer only serves the joining side.
      return false;
    }

    @Override
    public boolean isTeamBased() {
      // Team-based only when the connection carries a session team key, the team manager is online
      // and at least one of my teams has not expired.
      if (clientService.getConnection() != null && clientService.getConnection().getSessionTeamKey() != null) {
        TeamManager teamManager = TeamContainerManager.getInstance().getFor(clSession.project).getManager();
        List<String> activeTeams = teamManager.getMyTeamsIDs().stream()
            .filter(next -> !teamManager.isTeamExpired(next)).collect(Collectors.toList());
        return teamManager.isOnline() && !activeTeams.isEmpty();
      }
      return false;
    }

    @Override
    public boolean isSaaS() {
      return clientService.getConnection() != null && clientService.getConnection().isSaaS();
    }

    @Override
    public PresenceViewActions getActions() {
      return actions;
    }

    @Override
    public Map<String, Participant> getParticipants() {
      // Builds a fresh map keyed by participant id on each call; it is empty until the presence
      // client resolves.
      IClPresenceServiceClient presence = presenceClientFuture.getNow(null);
      Map<String, Participant> participants = new HashMap<>();
      if (presence != null)
        for (Participant next : presence.getParticipants())
          participants.put(next.id, next);
      return participants;
    }

    @Override
    public String getMyParticipantID() {
      return clientService.getParticipant();
    }

    @Override
    public Room getMyRoom() {
      IClRoomService roomService = roomServiceFuture.getNow(null);
      if (roomService == null)
        return null;
      return roomService.getMyRoom();
    }

    @Override
    public boolean canGoAlone() {
      return PresenceViewClientRenderer.this.canGoAlone();
    }

    @Override
    public List<Room> getRooms() {
      // presence may still be null here because only the room service is checked; the name
      // comparison below then fails and falls back to comparing ids.
      String myID = clientService.getParticipant();
      IClPresenceServiceClient presence = presenceClientFuture.getNow(null);
      IClRoomService roomService = roomServiceFuture.getNow(null);
      if (roomService == null)
        return Collections.emptyList();

      // Rooms with no participants are dropped. Among rooms that both have more than one member,
      // or that both have exactly one, the room containing me sorts first; otherwise larger rooms
      // sort first, and ties are ordered by the first participant's name, ignoring case. Example:
      // rooms [me, a] and [b, c, d] both have several members, so mine comes first despite being
      // smaller; rooms [a] and [b, c] compare by size, putting [b, c] first.
      List<Room> rooms = Arrays.asList(roomService.getKnownRooms()).stream()
          .filter(room -> room.participants.length > 0).sorted((r1, r2) -> {
            if (r1.participants.length > 1 && r2.participants.length > 1) {
              if (r1.contains(myID))
                return -1;
              else if (r2.contains(myID))
                return 1;
            }
            if (r1.participants.length == 1 && r2.participants.length == 1) {
              if (r1.contains(myID))
                return -1;
              else if (r2.contains(myID))
                return 1;
            }
            if (r1.participants.length > r2.participants.length)
              return -1;
            else if (r1.participants.length < r2.participants.length)
              return 1;

            // Any failure in the name lookup, such as a null presence or an unknown participant,
            // falls back to comparing the first participant ids as strings.
            try {
              String n1 = presence.getParticipantByID(r1.participants[0]).name;
              String n2 = presence.getParticipantByID(r2.participants[0]).name;
              return n1.compareToIgnoreCase(n2);
            } catch (Exception e) {
              return r1.participants[0].compareTo(r2.participants[0]);
            }
          }).collect(Collectors.toList());
      return rooms;
    }

    @Override
    public List<TerminalContext> getTerminals() {
      IClTerminalEventsClient terminalService = terminalClientFuture.getNow(null);
      if (terminalService == null) {
        return Collections.emptyList();
      }
      // Wraps the service's array in a fixed-size list view.
      return Arrays.asList(terminalService.getTerminalContexts());
    }

    @Override
    public List<EditLocation> getModifiedFiles() {

      IClPresenceServiceClient presence = presenceClientFuture.getNow(null);
      if (presence != null) {
        return presence.getEditHistory();
      }
      // Returns null rather than an empty list while the presence client is pending, so callers
      // must handle null.
      return null;
    }

    @Override
    public List<PortDetail> getActiveProcesses() {
      // Lists the processes shared in the session, taken from the ports container tied to this
      // session.
      ClPortsContainer portsContainer = ClPortsContainerManager.getInstance().getFor(clSession);
      return portsContainer.getProcessService().getSharedProcessList();
    }

    @Override
    public AlertMessage getLicenseMessage() {
      // Looks the session up by project instead of using clSession; with no session for the
      // project there is no alert.
      Optional<ClSession> sessionOptional = ClSessionManager.getInstance().getFor(project);
      if (sessionOptional.isPresent()) {
        return sessionOptional.get().getSassLicenseAlert();
      }
      return null;
    }

    @Override
    public boolean isPseudoAlone() {
      IClEditingEvents editingService = editing.getNow(null);
      if (editingService == null) {
        return false;
      }
      // Relies on the editing service being a ClEditingEventsHandler to reach the pseudo-alone
      // state; reports false while the service is pending.
      return (((ClEditingEventsHandler) editingService).getPseudoAloneManager().isPseudoAlone());
    }
  }

  /**
   * Requires clientService to have a live connection, since it is dereferenced repeatedly. The
   * resolver is installed on the tree provider before any listener is registered, so refreshes
   * triggered by listeners already find it.
   */
  PresenceViewClientRenderer(JTextPane styledText, Project project,
      ClIDEClientService clientService, PresenceViewClient presenceViewClientCallback) {
    super(presenceViewClientCallback.getTree(), styledText, project);

    this.clientService = clientService;
    this.presenceViewClientCallback = presenceViewClientCallback;
    this.presenceTreeResolver = new PresenceTreeResolver();
    presenceViewClientCallback.getTreeProvider().setResolver(presenceTreeResolver);
    canDrive = clientService.getConnection().getPermissions().canDrive();
    canEdit = clientService.getConnection().getPermissions().canWrite();
    roomServiceFuture = clientService.getConnection().getService(IClRoomService.class);
    presenceFuture = clientService.getConnection().getService(IClPresenceService.class);
    presenceClientFuture = clientService.getConnection().getService(IClPresenceServiceClient.class);
    editing = clientService.getConnection().getService(IClEditingEvents.class);
    terminalClientFuture = clientService.getConnection().getService(IClTerminalEventsClient.class);

    // The session is resolved from the connection here; the ports container and notifications
    // later depend on it.
    clSession = ClSessionManager.getInstance().getFor(clientService.getConnection());
    participantsListener = (participants) -> refreshContents();
    teamSettingsListener = (key, newValue, localEvent) -> {
      if ("username".equals(key)) {
        updateParticipantName(newValue);
      }
    };

    TeamSettings.getInstance().addTeamSettingsListener(teamSettingsListener);

    // Hashes the edit history in order: each step doubles the running value and adds the uri's
    // hash. For uri hashes 3 then 5 this gives 3, then 3*2+5 = 11; the reverse order gives 5, then
    // 13, so reordering counts as a change. The tree refreshes only when the result differs from
    // lastHistoryHash.
    historyListener = (history) -> {
      int historyHash = 0;
      for (EditLocation next : history)
        historyHash = (historyHash << 1) + next.uri.hashCode();
      if (historyHash != lastHistoryHash) {
        lastHistoryHash = historyHash;
        refreshContents();
      }
    };
    // Registered asynchronously once the presence client resolves, so updates that arrive before
    // then are not heard.
    presenceClientFuture.thenAcceptAsync(presenceServiceClient -> {
      presenceServiceClient.addParticipantsListener(participantsListener);
      presenceServiceClient.addEditHistoryListener(historyListener);
    });
    // Room changes refresh only when haveRoomsChanged reports a difference, which avoids
    // rebuilding the tree for events that change nothing.
    roomsListener = (changed) -> {
      if (haveRoomsChanged())
        refreshContents();
    };
    roomsLocationListener = (changed) -> {
      if (haveRoomsChanged())
        refreshConnected();
    };
    roomServiceFuture.thenAcceptAsync(rooms -> {
      rooms.addRoomsChangedListener(roomsListener);
      rooms.addRoomLocationListener(roomsLocationListener);
    });
    // Terminal and port events both lead to refreshConnected, because refreshContents delegates to
    // it.
    terminalListener = this::refreshContents;
    terminalClientFuture.thenAcceptAsync(terminalService -> terminalService.addTerminalListener(terminalListener));

    portsListener = this::refreshConnected;

    // Unlike the service listeners, the ports listener is added right away on the session's
    // process service.
    ClPortsContainerManager.getInstance().getFor(clSession).getProcessService().addListener(this.portsListener);
  }

  @Override
  protected void handleDisconnect() {
    // Leaving the view cancels any pending reconnect attempt of the client service.
    clientService.cancelReconnect();
  }

  @Override
  public boolean canGoAlone() {
    return canDrive;
  }

  @Override
  public boolean canEdit() {
    return canEdit;
  }

  @Override
  public void openFileLocation(Room room) {
    // Does nothing when the room has no location. A range recorded in the edit history for the
    // same uri takes precedence over the room's own selection.
    presenceClientFuture.thenAccept(presenceService -> {
      if (!room.containsLocation()) {
        return;
      }
      RoomLocation location = room.location;
      String uri = location.location;
      Range range = location.selection;
      for (EditLocation candidate : presenceService.getEditHistory())
        if (candidate.uri.equals(uri)) {
          range = candidate.range;
          break;
        }
      openLocation(uri, range);
    });
  }

  /**
   * Clears only the room, history and participant listeners; the terminal, ports and team-settings
   * listeners stay set, so dispose still removes them.
   */
  @Override
  void resetListeners() {
    roomsListener = null;
    historyListener = null;
    participantsListener = null;
    roomsLocationListener = null;
  }

  /**
   * The connected view is the tree, built by refreshConnected, so nothing is rendered as styled
   * text here.
   */
  @Override
  protected void renderConnected() {
  }

  /**
   * Runs on the UI thread. The caches are cleared before the rebuild so that the tree reads fresh
   * data through the resolver; it is then reloaded, its expansion state is set up and it is shown.
   */
  public void refreshConnected() {
    UIUtils.runInUIAsync(() -> {
      presenceViewClientCallback.getTreeProvider().clearCaches();
      presenceViewClientCallback.getTreeProvider().rebuildTree();
      presenceViewClientCallback.reloadTree();
      setupTreeExpansion();
      presenceViewClientCallback.showTree();
    });
  }

  /**
   * Blocks for up to 30 seconds on each of the two services. If either fails or times out, the
   * error is logged and a short error message is returned in place of the content. Rooms are
   * sorted as in the resolver's getRooms, but names come from a local map, so a participant
   * missing from it falls back to comparing ids.
   */
  public StyledTextBuilder createContentForConnected() {
    StyledTextBuilder builder = new StyledTextBuilder(styledText);
    IClPresenceServiceClient presenceServiceClient;
    IClRoomService roomService;
    try {
      presenceServiceClient = presenceClientFuture.get(30, TimeUnit.SECONDS);
      roomService = roomServiceFuture.get(30, TimeUnit.SECONDS);
    } catch (Exception e) {
      Logger.getInstance(WorkspaceEditHandler.class).error(e);
      builder.addBold("Error while trying to connect to CodeTogether Session.");
      builder.addText(" See error log for more details.");
      return builder;
    }

    String participantID = clientService.getParticipant();

    Map<String, Participant> participants = new HashMap<String, Participant>();
    for (Participant next : presenceServiceClient.getParticipants())
      participants.put(next.id, next);

    List<Room> rooms = Arrays.asList(roomService.getKnownRooms()).stream()
        .filter(room -> room.participants.length > 0).sorted((r1, r2) -> {
          if (r1.participants.length > 1 && r2.participants.length > 1) {
            if (r1.contains(participantID))
              return -1;
            else if (r2.contains(participantID))
              return 1;
          }
          if (r1.participants.length == 1 && r2.participants.length == 1) {
            if (r1.contains(participantID))
              return -1;
            else if (r2.contains(participantID))
              return 1;
          }
          if (r1.participants.length > r2.participants.length)
            return -1;
          else if (r1.participants.length < r2.participants.length)
            return 1;

          try {
            String n1 = participants.get(r1.participants[0]).name;
            String n2 = participants.get(r2.participants[0]).name;
            return n1.compareToIgnoreCase(n2);
          } catch (Exception e) {
            return r1.participants[0].compareTo(r2.participants[0]);
          }
        }).collect(Collectors.toList());

    return createCommonContent(participants, rooms, participantID);
  }

  @Override
  protected void dispose() {
    // Teardown undoes the constructor's registrations. Removals that depend on a service are
    // deferred until that service resolves.
    if (teamSettingsListener != null)
      TeamSettings.getInstance().removeTeamSettingsListener(teamSettingsListener);
    if (portsListener != null) {
      ClPortsContainerManager.getInstance().getFor(clSession).getProcessService().removeListener(this.portsListener);
    }
    // Removing the location listener here and again below means it is still removed when only
    // roomsListener has been reset to null.
    if (roomsListener != null)
      roomServiceFuture.thenAccept(rooms -> {
        rooms.removeRoomsChangedListener(roomsListener);
        rooms.removeRoomLocationListener(roomsLocationListener);
      });
    if (roomsLocationListener != null)
      roomServiceFuture.thenAccept(rooms -> rooms.removeRoomLocationListener(roomsLocationListener));
    presenceClientFuture.thenAccept(presence -> {
      if (historyListener != null)
        presence.removeEditHistoryListener(historyListener);
      if (participantsListener != null)
        presence.removeParticipantsListener(participantsListener);
    });
    // The terminal listener is removed without a null check because resetListeners never clears
    // it.
    terminalClientFuture.thenAccept(terminalService -> terminalService.removeTerminalListener(terminalListener));
  }

  @Override
  protected void refreshContents() {
    refreshConnected();
  }

  /**
   * Leaving a session closes the project through the IDE's "CloseProject" action.
   */
  @Override
  void createStopAction(StyledTextBuilder builder) {
    builder.addLink("Leave Session", () -> executeAction("CloseProject"));
  }

  @Override
  void renderCodeOnYourOwn(StyledTextBuilder builder) {
    IClRoomService roomsService;
    try {
      // Waits up to 30 seconds for the room service; on failure the link is left out and the error
      // is logged.
      roomsService = roomServiceFuture.get(30, TimeUnit.SECONDS);
    } catch (Exception e) {
      Logger.getInstance(WorkspaceEditHandler.class).error(e);
      return;
    }
    if (canGoAlone() && roomServiceFuture != null && roomsService.getMyRoom().participants.length > 1) {
      builder.setLineIndent(10);
      builder.addLink(canEdit() ? "Edit on your own" : "Browse on your own",
          () -> roomServiceFuture.thenAccept(rooms -> rooms.codeAlone()));
      builder.addLineBreak();
    }
  }

  @Override
  protected void renderRecentlyModified(StyledTextBuilder builder) {
    IClPresenceServiceClient presence;
    try {
      presence = presenceClientFuture.get(30, TimeUnit.SECONDS);
    } catch (Exception e) {
      Logger.getInstance(WorkspaceEditHandler.class).error(e);
      return;
    }
    List<EditLocation> history = presence.getEditHistory();

    if (history.isEmpty()) {
      builder.addText("No files modified in this session");
    } else {
      boolean first = true;
      // Recomputes lastHistoryHash with the same formula as historyListener, so a history event
      // carrying the list just rendered causes no second refresh.
      lastHistoryHash = 0;
      for (EditLocation next : history) {
        if (first)
          first = false;
        else
          builder.addText(", ");
        lastHistoryHash = (lastHistoryHash << 1) + next.uri.hashCode();
        // When the link is clicked, the edit history is read again so the newest range for that
        // uri is used; the range known at render time is the fallback.
        builder.addLink(nameOf(next.uri), () -> presenceClientFuture.thenAccept(presenceClient -> {
          Range range = next.range;
          for (EditLocation candidate : presenceClient.getEditHistory())
            if (candidate.uri.equals(next.uri)) {
              range = candidate.range;
              break;
            }
          openLocation(next.uri, range);
        }));
      }
    }
  }

  @Override
  protected void updateParticipantName(String userName) {
    // Sends the new name with my participant id and uuid once the presence service resolves; it is
    // called by the team-settings listener when "username" changes.
    presenceFuture.thenAccept(presence -> presence.updateParticipantName(clientService.getParticipant(),
        clientService.getUuid(), userName));
  }

  @Override
  public void openEditLocation(EditLocation location) {
    // As in openFileLocation, a history range for the same uri replaces the range passed in.
    presenceClientFuture.thenAccept(presenceClient -> {
      Range range = location.range;
      for (EditLocation candidate : presenceClient.getEditHistory())
        if (candidate.uri.equals(location.uri)) {
          range = candidate.range;
          break;
        }
      openLocation(location.uri, range);
    });
  }

  @Override
  public void stopSharingTerminal(TerminalContext terminal) {
  }

  @Override
  public void focusTerminal(TerminalContext terminal) {
    terminalClientFuture.thenAccept(service -> service.focus(terminal.id));
  }

  @Override
  public boolean canRequestWriteTerminal() {
    IClBackendConnection connection = clientService.getConnection();
    // Write access to a terminal can be requested only in a team session, meaning one whose team
    // key is present and not empty.
    return (connection != null && connection.getSessionTeamKey() != null && !connection.getSessionTeamKey().isEmpty());
  }

  @Override
  public void requestWriteTerminal(TerminalContext terminal) {
    // Without a team key the request is dropped silently.
    if (canRequestWriteTerminal()) {
      terminalClientFuture.thenAccept(service -> service.requestReadWrite(terminal.id, clientService.getParticipant()));
    }
  }

  @Override
  public void disconnect() {
    executeAction("CloseProject");
  }

  @Override
  public void copyURLToClipboard() {
    executeInviteAction();
  }

  @Override
  protected void openLocation(String uri, Range range) {
    // A null uri or a project without a session ends here quietly. The uri is turned into a file
    // on the calling thread, while opening the file and setting the selection in each text editor
    // happen on the UI thread.
    if (uri == null)
      return;
    Optional<ClSession> sessionOpt = ClSessionManager.getInstance().getFor(project);
    if (!sessionOpt.isPresent()) {
      return;
    }
    ClSession session = sessionOpt.get();
    VirtualFile file = session.toFile(uri);
    UIUtils.runInUIAsync(() -> {
      FileEditor[] fileEditors = FileEditorManager.getInstance(project).openFile(file, true);
      if (null != range) {
        for (FileEditor editor : fileEditors) {
          if (editor instanceof TextEditor) {
            EditorUtils.select((TextEditor) editor, range);
          }
        }
      }
    });
  }

  @Override
  protected void codeAlone() {
    roomServiceFuture.thenAccept(rooms -> rooms.codeAlone());
  }

  @Override
  protected void openSelectedFile(Room room) {
    presenceClientFuture.thenAccept(presenceClient -> {
      // The priority is the reverse of openFileLocation: the room's selection is used first, and
      // the history is searched only when there is no selection. room.location is assumed to be
      // non-null.
      Range range = room.location.selection;
      if (range == null) {
        for (EditLocation candidate : presenceClient.getEditHistory())
          if (candidate.uri.equals(room.location.location)) {
            range = candidate.range;
            break;
          }
      }
      openLocation(room.location.location, range);
    });
  }

  @Override
  protected void moveToRoom(Room room) {
    roomServiceFuture.thenAccept(rooms -> rooms.moveParticipantToRoom(room));
  }

  @Override
  protected void makeDriver() {
    roomServiceFuture.thenAccept(roomService -> {
      // Reads my room and id through the resolver. Inside this callback the room service has
      // resolved, so the resolver's getMyRoom does not return null for lack of the service.
      Room myRoom = presenceTreeResolver.getMyRoom();
      String me = presenceTreeResolver.getMyParticipantID();
      roomService.makeDriver(myRoom.id, me);
    });
  }

  @Override
  protected void rejoinDriver() {
    editing.thenAccept(editingSvc -> {
      // Like isPseudoAlone, relies on the editing service being a ClEditingEventsHandler.
      PseudoAloneManager pseudoAlone = ((ClEditingEventsHandler) editingSvc).getPseudoAloneManager();
      pseudoAlone.rejoinOthers();
    });
  }

  @Override
  protected void moveEveryoneToRoom(Room room) {
    roomServiceFuture.thenAccept(roomService -> roomService.moveEveryoneToRoom(room));
  }

  @Override
  public void showTree() {
    presenceViewClientCallback.showTree();
  }

  @Override
  public void showStyledText() {
    presenceViewClientCallback.showStyledText();
  }

  @Override
  public void startPortShare(PortDetail portDetail) {
    // Connecting to a shared port needs a team session. Without a team key, a notification with a
    // single Close button is shown and no port is started.
    if ((clientService == null || clientService.getConnection() == null
        || clientService.getConnection().getSessionTeamKey() == null)) {
      // not a team session, so tell the user why the port can't be used
      AtomicReference<Notification> notification = new AtomicReference<Notification>();
      Runnable actions[] = new Runnable[1];
      actions[0] = () -> {
        if (notification.get() != null) {
          notification.get().hideBalloon();
        }
      };
      String options[] = new String[] { "Close" };

      notification
          .set(CodeTogetherNotifier.showConfirm("Unable to Connect to Port",
              "To connect to this shared port, you must be a team member of the host. "
                  + "After joining the same CodeTogether Team as the Host, you can then connect to this port.",
              clSession.project, options, actions));

      return;
    }
    // Starting and stopping ports go through the process service of the session's ports container.
    ClPortsContainer portsContainer = ClPortsContainerManager.getInstance().getFor(clSession);
    portsContainer.getProcessService().startPort(portDetail);
  }

  @Override
  public void stopPortShare(PortDetail portDetail) {
    ClPortsContainer portsContainer = ClPortsContainerManager.getInstance().getFor(clSession);
    portsContainer.getProcessService().stopPort(portDetail);
  }

  @Override
  public void addPort() {
  }

  @Override
  public void removePort(PortDetail portDetail) {
  }

  @Override
  public void refreshPorts() {
  }

  @Override
  public boolean isTeamBased() {
    // presenceTreeResolver is assigned only after the superclass constructor has run, so the null
    // check covers any call made before then; isSaaS below does the same.
    if (presenceTreeResolver != null) {
      return presenceTreeResolver.isTeamBased();
    }
    return false;
  }

  @Override
  public boolean isSaaS() {
    if (presenceTreeResolver != null) {
      return presenceTreeResolver.isSaaS();
    }
    return false;
  }
}
