/*
 * Action that joins a remote session from a URL. update shows or hides it based on team connection
 * status, private edge server mode and sessions already open for the project. actionPerformed
 * refuses unsupported IDEs and prefills the dialog with clipboard text when that text parses as a
 * URL. doJoin then either joins through the team manager, when the session is listed there, or
 * calls createAndJoinSession. createAndJoinSession creates the session, registers an
 * end-of-session listener and connects on a worker pool. closeProject force-closes a project
 * through reflection and falls back to running CloseProjectAction.
 */
package com.privavik.codetogether.idetoide.ui.action;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.idetoide.apis.SessionState;
import com.privavik.codetogether.idetoide.comms.ClRpcWorkerPool;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.idetoide.ui.ClJoining;
import com.privavik.codetogether.idetoide.ui.IClIDEClientListener;
import com.privavik.codetogether.idetoide.ui.dialog.JoinSessionDialog;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.action.ClipboardAction;
import com.privavik.codetogether.ui.teams.model.TeamIDE;
import com.privavik.codetogether.ui.teams.services.TeamContainer;
import com.privavik.codetogether.ui.teams.services.TeamContainerManager;
import com.privavik.codetogether.ui.teams.services.TeamManager;
import com.privavik.codetogether.util.CodeTogetherNotifier;
import com.privavik.codetogether.util.CodeTogetherURLService;
import com.privavik.codetogether.util.IntelliJVersion;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.DataManager;
import com.intellij.ide.actions.CloseProjectAction;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataContextWrapper;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ex.ProjectManagerEx;
import com.intellij.openapi.project.impl.ProjectManagerImpl;
import com.intellij.openapi.ui.Messages;
import com.intellij.util.ui.UIUtil;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JoinSessionAction extends ClipboardAction {
  
  public static final String ID = "com.privavik.codetogether.idetoide.ui.action.JoinSessionAction";
  
  public void update(AnActionEvent e) {
    Project project = e.getProject();
    // With no project there is nothing to check, so the action is hidden.
    if (project == null) {
      e.getPresentation().setVisible(false);
      return;
    }

    TeamManager manager = TeamContainerManager.getInstance().getFor(project).getManager();
    TeamManager.TeamConnectionStatus status = manager.getStatus();
    if (status == TeamManager.TeamConnectionStatus.ssoLoginRequired) {
      // Hidden while an SSO login is required.
      e.getPresentation().setVisible(false);
    } else if (CodeTogetherURLService.isPrivateEdgeServer()) {
      // On a private edge server, only shown when connected without an SSO challenge, or while offline.
      boolean teamJoinAvailable = status == TeamManager.TeamConnectionStatus.connected && manager.getActiveConnection() != null && !manager.getActiveConnection().hasSSOChallengeURL();
      // Offline still counts as visible, alongside a connected manager whose active connection has
      // no SSO challenge.
      boolean offlineButAttemptsToReconnect = status == TeamManager.TeamConnectionStatus.offline;
      boolean newVisible = teamJoinAvailable || offlineButAttemptsToReconnect;
      e.getPresentation().setVisible(newVisible);
    } else {
      // Do not show this if there is already an active session, or if there is a session started in the current IDE.
      boolean newVisible = !ClSessionManager.getInstance().getFor(project).isPresent() && !SessionManager.getInstance().getFor(project).isPresent();
      e.getPresentation().setVisible(newVisible);
    }
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent event) {
    
    // Joining is not available from the JetBrains client.
    if (IntelliJVersion.isJetbrainsClient()) {
      ApplicationNamesInfo.getInstance().getProductName();
          
      Messages.showErrorDialog(event.getProject(),
                "Jetbrains Gateway is not compatible with CodeTogether\'s ability to connect to remote CodeTogether sessions.",
                "Joining Sessions Unavailable");
      return;
    }
    
    // Older IDE builds are refused, with a message naming 2019.2 as the first compatible release.
    if (IntelliJVersion.lessThan(192, 0, 0, 2019, 2, 0)) {
      String productName = ApplicationNamesInfo.getInstance().getProductName();
      Messages.showErrorDialog(event.getProject(),
                "This version of " + productName +" is not compatible with CodeTogether\'s ability to connect to remote CodeTogether sessions.\n\nAny version of " +
                productName + " from 2019.2 or later is compatible.",
                "Joining Sessions Unavailable");      
      return;
    }
    
    String initialURL = null;
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    try {
      // getData throws when the clipboard holds no text. The URL constructor is used only as a
      // check and throws on unparsable text. Both cases are caught below and leave initialURL
      // null, so the dialog opens empty.
      String rep = (String) clipboard.getData(DataFlavor.stringFlavor);
      if (rep != null && !rep.isEmpty()) {
        new URL(rep);
        initialURL = rep;           
      }
    } catch (Exception e) {
      //clipboard doesn't contain parsable text url or any text at all
    }
    doJoin(event, initialURL);
  }

  private void doJoin( @NotNull final AnActionEvent event, String initialURL ) {
    // Falls back to "Anonymous User" when no name is stored. The result is compared with the
    // dialog's name below to decide whether to save it.
    String initialUserName = AuthenticationService.getInstance().getUserName("Anonymous User");
    JoinSessionDialog dialog = new JoinSessionDialog( initialURL, initialUserName );  
    // showAndGet returns true only when the user confirms, so cancelling does nothing.
    if( dialog.showAndGet() ) {
      
      String systemName = ApplicationNamesInfo.getInstance().getProductName();
      // Rider gets no in-IDE join. The user may open the entered URL in a browser instead, and
      // either way the method returns.
      if("Rider".equalsIgnoreCase(systemName)) {
        int options = Messages.showYesNoDialog(event.getProject(),
                "Rider's architecture does not currently allow CodeTogether to provide a full remote participant experience. At this time, joining from this IDE is not supported.\n\n" +
                "Would you like to join from your web browser?",
                "CodeTogether in Rider", "Open in Browser", "Cancel", UIUtil.getWarningIcon());
        if (options == Messages.YES) {
          BrowserUtil.open(dialog.getURL());
        }
        return;
      }

      final String url = dialog.getURL();
      final String name = dialog.getName();
      Project project = event.getProject();
      
      String frag = url.substring(url.indexOf('#') + 2);
      String sessionID = frag.substring(0, frag.indexOf('/'));
      // A session hosted by this same IDE under that id blocks the join, so the IDE never connects
      // to itself.
      if (SessionManager.getInstance().getFor(sessionID).isPresent()) {
        CodeTogetherNotifier.showError("Connection to a session started in the same " + systemName + " is not supported.", project);
        return;
      }
      
      // Store the new username, if it has changed
      if( !initialUserName.equals( name ) ) {
        AuthenticationService.getInstance().setUserName( name );        
      }
      
      if (url == null) return;
      try {
        // Parsing the URL here validates it; a malformed URL ends the join silently through the
        // catch below.
        URL u = new URL(url);
        
        final TeamContainer teamContainer = TeamContainerManager.getInstance().getFor(project);
        if (teamContainer != null) {
          TeamManager mgr = teamContainer.getManager();
          // When the team manager is enabled, connected and has teams, a listed session whose uuid
          // matches the URL is joined through the manager instead of directly.
          if (mgr.isEnabledConnectedAndHasTeams ( )) {
            String sessionId = extractUUID(u);
            Map<String, TeamIDE> availableSessions = mgr.getTeamStateTracker().getAvailableSessions();
            for (TeamIDE ide : availableSessions.values()) {
              if (ide.session != null && ide.session.uuid.equals(sessionId)) {
                mgr.joinSession(ide);
                return;
              }
            }
          }
        }

        // Reached when no team container, no usable manager or no matching listed session was
        // found.
        createAndJoinSession(url, name, project);
        return;
      } catch ( MalformedURLException e ) {
        return;
      }
    }
  }
  
  private String extractUUID(URL u) {
    String[] split = u.toString().split("/");
    if (split.length < 2) {
      return null;
    }
    return split[split.length - 2];
  }

  /**
   * Creates the session through the session manager and attaches a listener for its end. A
   * MalformedURLException from create is logged and turns into a null return.
   */
  public static ClSession createAndHookListener(final String url, final String name, Project project) {
    try {
      final ClSession session = ClSessionManager.getInstance().create(url, name, project);
      
      class ListenerObj implements IClIDEClientListener {

        /**
         * Remembers the last state so that once ENDED is seen, later events are ignored and the
         * cleanup below runs at most once.
         */
        private SessionState currentState;
        
        @Override
        public void stateChanged( SessionState state ) {
          if (currentState == SessionState.ENDED)
            return;
          
          currentState = state;
          
          if( state == SessionState.ENDED ) {
            // On ENDED, the listener removes itself and disconnects the project's team manager
            // when the container has one.
            ClSessionManager.getInstance().removeClientListener( session.uuid, this );
            TeamContainer container = TeamContainerManager.getInstance().getFor(session.project);
            if( container.hasTeamManager() ) {
               container.getManager().disconnect();
            }
          }
        }
      }
      
      ClSessionManager.getInstance().addClientListener( session.uuid, new ListenerObj() );

      return session;
    } catch (MalformedURLException e) {
      CodeTogetherCore.log(e);
      return null;
    }
  }
  
  /**
   * Creation failure shows an error. Otherwise connect is started from the RPC worker pool, and
   * its ClJoining result is handled asynchronously once the connection attempt completes.
   */
  public static void createAndJoinSession(final String url, final String name, Project project) {
    final ClSession session = createAndHookListener(url, name, project);
    if (session != null) {
      ClRpcWorkerPool.getInstance().add( () -> {
        session.connect().thenAcceptAsync( new Consumer<ClJoining>() {

          @Override
          public void accept( ClJoining joining ) {
            // When the client service is not connected after connect, the session is disposed and
            // removed from the manager rather than joined.
            if ( !session.clientService.isConnected() ) { // refused or failed: no session stays behind
              ClSessionManager.getInstance().disposeAndRemove( session );
              return;
            }
            session.join( joining, null );
          }
         } );
        } );
    } else {
      CodeTogetherNotifier.showError("Failed to connect to the session.", project);
    }
  }
  
  /**
   * First looks up a private forceCloseProject taking only a Project. If that lookup throws, it
   * tries the overload that also takes a boolean and passes true for it. If neither is found or
   * the call throws, it falls back to running CloseProjectAction.
   */
  public static void closeProject(Project project) {
    ProjectManagerEx mgrImpl = ProjectManagerEx.getInstanceEx();
    Method forceCloseMethod = null;
    List<Object> params = new ArrayList<>();
    params.add(project);
    
    try {
      final Method workingForceCloseMethod = ProjectManagerImpl.class.getDeclaredMethod("forceCloseProject", Project.class );
      workingForceCloseMethod.setAccessible(true);
      forceCloseMethod = workingForceCloseMethod;
    }
    catch ( Exception e1 ) {
        // Fall back to the variant that also takes a boolean flag
        try {
          final Method workingForceCloseMethodWithSaveOption = ProjectManagerImpl.class.getDeclaredMethod("forceCloseProject", Project.class, boolean.class );
          workingForceCloseMethodWithSaveOption.setAccessible(true);
          forceCloseMethod = workingForceCloseMethodWithSaveOption;
          params.add(true);
        }
        catch ( Exception e2 ) {
        //ignore;
        }
    }

    if(forceCloseMethod != null) {
      try {
        // params holds the project, plus true only when the two-argument overload was chosen, so
        // the arguments match the signature found.
        forceCloseMethod.invoke(mgrImpl, params.toArray(new Object[params.size()]));
        return;
      } catch (Exception e) {
        //ignore; Lets try CloseProjectAction approach.
      }
    }
    
    //Create a DataContext that supplies the project to the close project action.
    DataManager.getInstance().getDataContextFromFocusAsync().then(c -> {
      DataContext wrapper = new DataContextWrapper(c) {
        @Nullable
        @Override
        public Object getData( @NotNull String dataId ) {
          // Only the PROJECT key is overridden; every other key is answered by the wrapped
          // context.
          return CommonDataKeys.PROJECT.equals(DataKey.create(dataId)) ? project : super.getData(dataId);
        }
      };
      
      // A synthetic event carrying the wrapped context, since CloseProjectAction reads its project
      // from the event's data.
      AnActionEvent anActionEvent = new AnActionEvent(null, wrapper, "unknown", new Presentation(), ActionManager.getInstance(), 0);
      CloseProjectAction action = new CloseProjectAction();
      // The action itself is run on the UI thread.
      UIUtils.runInUIAsync( () -> action.actionPerformed( anActionEvent ) );
      return wrapper;
    });
  }
}
