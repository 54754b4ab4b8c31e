/*
 * Represents one guest's membership in a remote shared session. The constructor derives a session
 * id from the room URL and builds the participant, client service, payload service and helper
 * managers. The expected call order is connect(), then join(). On success, join runs
 * createAndOpenProject, which fetches the session file tree (inline, or downloaded through
 * PayloadService), loads it into SessionFileSystem, writes a local project folder via
 * ProjectFileHandler and opens it through openProject. initialize then binds the opened project to
 * the remote services. dispose undoes the connection, the file system registration and the project
 * folder.
 */
package com.privavik.codetogether.idetoide.session;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.alerts.AlertsEventBus;
import com.privavik.codetogether.apis.structs.FileStat;
import com.privavik.codetogether.apis.structs.FileStatTree;
import com.privavik.codetogether.apis.structs.FileWatchOptions;
import com.privavik.codetogether.apis.structs.JoinCursorMode;
import com.privavik.codetogether.apis.structs.JoinResult;
import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.apis.structs.ParticipantDetails;
import com.privavik.codetogether.apis.structs.RunConfig;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.idetoide.apis.IClAbapEvents;
import com.privavik.codetogether.idetoide.apis.IClBackendAVEvents;
import com.privavik.codetogether.idetoide.apis.IClBackendConnection;
import com.privavik.codetogether.idetoide.apis.IClConsoleServiceClient;
import com.privavik.codetogether.idetoide.apis.IClEditingEventsBroadcaster;
import com.privavik.codetogether.idetoide.apis.IClFileSystem;
import com.privavik.codetogether.idetoide.apis.IClFileSystemWatcher;
import com.privavik.codetogether.idetoide.apis.IClMarkerEventsClient;
import com.privavik.codetogether.idetoide.apis.IClPresenceService;
import com.privavik.codetogether.idetoide.apis.IClRunEventClient;
import com.privavik.codetogether.idetoide.apis.IClRunService;
import com.privavik.codetogether.idetoide.apis.IClSearchInWorkspaceClient;
import com.privavik.codetogether.idetoide.apis.IClSessionService;
import com.privavik.codetogether.idetoide.apis.IClTerminalEventsClient;
import com.privavik.codetogether.idetoide.apis.IClTerminalService;
import com.privavik.codetogether.idetoide.apis.IClTestEventClient;
import com.privavik.codetogether.idetoide.apis.SessionState;
import com.privavik.codetogether.idetoide.comms.ClBackendConnection;
import com.privavik.codetogether.idetoide.console.ClConsoleManager;
import com.privavik.codetogether.idetoide.filesystem.SessionFileSystem;
import com.privavik.codetogether.idetoide.filesystem.SessionVirtualFile;
import com.privavik.codetogether.idetoide.launch.ClRunConfiguration;
import com.privavik.codetogether.idetoide.launch.ClRunConfigurationType;
import com.privavik.codetogether.idetoide.launch.ClRunManager;
import com.privavik.codetogether.idetoide.ports.ClPortsContainer;
import com.privavik.codetogether.idetoide.ports.ClPortsContainerManager;
import com.privavik.codetogether.idetoide.test.ClTestManager;
import com.privavik.codetogether.idetoide.ui.ClIDEClientService;
import com.privavik.codetogether.idetoide.ui.ClJoining;
import com.privavik.codetogether.idetoide.ui.IClIDEClientListener;
import com.privavik.codetogether.idetoide.util.ClEditorLookup;
import com.privavik.codetogether.idetoide.util.RecentProjectsManagerWrapper;
import com.privavik.codetogether.services.PayloadService;
import com.privavik.codetogether.ui.teams.services.AlertMessage;
import com.privavik.codetogether.ui.teams.services.TeamContainer;
import com.privavik.codetogether.ui.teams.services.TeamContainerManager;
import com.privavik.codetogether.ui.window.PresenceViewClient;
import com.privavik.codetogether.util.CodeTogetherNotifier;
import com.privavik.codetogether.util.RandomString;
import com.privavik.codetogether.util.TerminalUtils;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.ide.GeneralSettings;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.ModuleWithNameAlreadyExists;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.PlatformProjectOpenProcessor;
import com.intellij.util.messages.MessageBusConnection;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.jdom.JDOMException;
import org.jetbrains.annotations.Nullable;
import org.wso2.lsp4intellij.IntellijLanguageClient;
import org.wso2.lsp4intellij.listeners.LSPEditorListener;

/**
 * Holds Room-related data: the project, backend connection, list of files.
 *
 */
@SuppressWarnings("restriction")
public class ClSession implements Disposable {
	/**
	 * Guest identity sent to the host; its id is a fresh random UUID for each ClSession, so the
	 * replacement session built on reconnect gets a new id.
	 */
	public final Participant participant;
	public final String uuid;
	public final String url;
	public final ClIDEClientService clientService;
	public final ClProjectModuleManager modules;
	public final ClTestManager testManager;
	public final ClRunManager runManager;
    public final ClConsoleManager consoleManager;
    public final PayloadService payloadService;

	/**
	 * Null until initialize runs; ClProjectModuleManager treats null as "no modules".
	 */
	public Project project;
	/**
	 * Opened in initialize and disconnected in dispose when present.
	 */
	public MessageBusConnection busConnection;
	/**
	 * Assigned in createAndOpenProject, so getFileSystem returns null before a join has reached
	 * that step.
	 */
	private IClFileSystem fileSystemService;
	/**
	 * Owns the on-disk project folder for this session; dispose deletes it.
	 */
	private final ProjectFileHandler projectFileHandler;

	// This is the IDE project instance when CT is started (so not the project
	// name that can be joined in a CT session)
	private final Project startProject;

	/**
	 * Derived from connection permissions in initialize; stays false before that.
	 */
	private boolean readOnly;
	/**
	 * Makes the read-only log line appear once per session, while the notification and exception
	 * repeat on every blocked operation.
	 */
	private boolean loggedReadOnly;

	private AlertMessage sassLicenseAlert;

    /**
     * Stays null when the host reports no version in its join result.
     */
    @Nullable
    public Version hostVersion;

	private ClJoining joining;

	private PresenceViewClient presenceViewClient;

	/**
	 * Result slot for initializeWithRootStats, which returns void; createAndOpenProject returns it
	 * after the fallback path.
	 */
	private Project fallbackProject;

    ClSession(String room, String name, Project project) throws MalformedURLException {
        this.url = room;
		//the project instance when the session is started and that is visible in the UI
		this.startProject = project;
        uuid = extractSessionId(room);
        
        projectFileHandler = new ProjectFileHandler(uuid);

        participant = new Participant();
        participant.name = name;
        participant.session = uuid;
        participant.id = UUID.randomUUID().toString();
        
        // Reconnect callback: disposes this session, creates a replacement with the same room,
        // name and project, and moves the presence view client over. It registers a state listener
        // and rejoins using the password, permissions and team key carried in params.
        clientService = new ClIDEClientService(room, uuid, participant, project, params -> {
			try {
				ClSessionManager.getInstance().disposeAndRemove(this);
				
				ClSession session = ClSessionManager.getInstance().create(room, name, project); //$NON-NLS-1$
				session.setPresenceViewClient(presenceViewClient);
				ClSessionManager.getInstance().addClientListener(uuid, session.presenceViewClient);
				ClSessionManager.getInstance().addClientListener(uuid, new IClIDEClientListener() {
					// Once ENDED has been seen, later calls return early, so listener removal and
					// the team-manager disconnect happen at most once.
					private SessionState currentState;

					@Override
					public void stateChanged(SessionState state) {
						if (currentState == SessionState.ENDED)
							return;
						currentState = state;
						if (state == SessionState.ENDED) {
							ClSessionManager.getInstance().removeClientListener(uuid, this);
							TeamContainer teamContainer = TeamContainerManager.getInstance().getFor(session.project);
							if (teamContainer.hasTeamManager()) {
								teamContainer.getManager().disconnect();
							}
						}
					}
				});

				// doJoinSession completes this future; only then does the replacement session run
				// its own join against this session's project.
				CompletableFuture<ClJoining> future = new CompletableFuture<>();
				session.clientService.doJoinSession(future, joining, params.password, params.permissions, params.sessionTeamKey);
				future.thenAccept(clJoining -> session.join(joining, this.project));
			} catch (Exception e) {
				CodeTogetherCore.log(e);
			}
		}); //$NON-NLS-1$
        modules = new ClProjectModuleManager();
        testManager = new ClTestManager();
        runManager = new ClRunManager();
        consoleManager = new ClConsoleManager();
        payloadService = new PayloadService(() -> {
        	String wsURL = clientService.getConnection().getWSURL();
        	return wsURL.replace("/services", "");
        }, uuid); //$NON-NLS-1$
        // Registered with this session as parent disposable, so disposing the session also removes
        // the listener.
        EditorFactory.getInstance().addEditorFactoryListener(new LSPEditorListener(), this);
    }
    
    public Participant getParticipant() {
    	return participant;
    }
    
    public void setPresenceViewClient(PresenceViewClient presenceViewClient) {
    	this.presenceViewClient = presenceViewClient;
    }

    /**
     * Skips the '#' and the character after it, then cuts at the next '/'. It throws
     * StringIndexOutOfBoundsException if no '/' follows.
     */
    public static String extractSessionId(String url) {
		String res = url.substring(url.indexOf('#')+2);
		res = res.substring(0, res.indexOf('/'));
		
		return res;
	}

	public static String extractSessionFromUri(String uri) {
		int loc = uri.indexOf('/', 9);
		if(loc > 0) {
			return uri.substring(8, loc);
		}
		return uri.substring(8);
	}

	public CompletableFuture<ClJoining> connect() {
		return clientService.connect();
	}

	/**
	 * Each remote wait is capped at 10 seconds; an interrupt, a failure or a timeout is only
	 * logged, and the session is neither opened nor disposed.
	 */
	public void join(ClJoining joining, Project project) {
		try {
			this.joining = joining;
			IClSessionService sessionService = clientService.getService(IClSessionService.class).get(10, TimeUnit.SECONDS);
			// The signature is the uuid itself unless the connection is end-to-end, in which case
			// it is encrypted.
			String encryptedSignature = encrypt(uuid);
			JoinResult joinResult = sessionService.joinSession(uuid, participant.name, encryptedSignature).get(10, TimeUnit.SECONDS);
			// Code 0 means accepted. Codes 1 to 3 are refusals: each shows its error and closes
			// the joining UI, and the session is disposed below.
			switch (joinResult.result) {
				case 0:
					IClBackendConnection conn = clientService.getConnection();
					payloadService.setOobId(joinResult.oobId);

					// The team key is stored only on a ClBackendConnection.
					if (joinResult.sessionTeamKey != null && conn instanceof ClBackendConnection) {
						// Example: hostVersion "6.1" sends the key through decrypt, while "5.2" or
						// a null version stores it unchanged.
						if (joinResult.hostVersion != null && !joinResult.hostVersion.startsWith("4.") && !joinResult.hostVersion.startsWith("5.")) {
							//hosts other than 4.x and 5.x send the team key encrypted
							try {
								String plainSessionTeamKey = conn.decrypt(joinResult.sessionTeamKey, false);
								((ClBackendConnection) conn).setSessionTeamKey(plainSessionTeamKey);
							} catch (Exception e) {
								//the team key is left unset when it cannot be decrypted
							} 
						} else {
							((ClBackendConnection) conn).setSessionTeamKey(joinResult.sessionTeamKey);
						}
					}

					if (joinResult.hostVersion != null) {
						hostVersion = Version.parseVersion(joinResult.hostVersion);
					}
					
					// A null result means the tree or project step failed or the user declined;
					// the session is then disposed.
					Project result = createAndOpenProject(project);
					if (result == null) {
						ClSessionManager.getInstance().disposeAndRemove(this);
					}
					break;
                case 1:
                	showError("Unable to Join Session", "Incomplete Session URL."); //$NON-NLS-1$ //$NON-NLS-2$
                	if(joining != null) {
                		joining.close();
                	}
                	break;
				case 2:
					showError("Unable to Join Session", "Session associated with the provided URL is no longer active."); //$NON-NLS-1$ //$NON-NLS-2$
					if(joining != null) {
						joining.close();
					}
					break;
				case 3:
					String message = joinResult.message != null ? joinResult.message : "There is no more room for this session."; //$NON-NLS-1$
					// A known maxReason from 1 to 3 replaces the host message; any other value
					// keeps the host message or the default text.
					switch (joinResult.maxReason) {
						case 1:
							message = "Unable to join as there is already another guest. To increase to 3 guests without cost, simply ask the host to switch from an anonymous account to one freely registered on codetogether.com."; //$NON-NLS-1$
							break;
						case 2:
							message = "Unable to join as there are already 3 other guests. To increase to 50 guests, simply ask the host to sign up for CodeTogether Pro which also removes the 60 minute session duration limit."; //$NON-NLS-1$
							break;
						case 3:
							message = "Unable to join as this CodeTogether server already has the maximum number of licensed connections in use. Please wait and try again later or contact your CodeTogether administrator to report the issue."; //$NON-NLS-1$
							break;
					}
					showError("Unable to Join Session", message); //$NON-NLS-1$
					if(joining != null) {
						joining.close();
					}
					break;
			}
			// A refused guest does not stay connected to the session.
			if (joinResult.result >= 1 && joinResult.result <= 3) {
				ClSessionManager.getInstance().disposeAndRemove(this);
			}
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			CodeTogetherCore.log(e);
        }
	}

	public IClFileSystem getFileSystem() {
		return fileSystemService;
	}

	/**
	 * 
	 * @return base path on disk where files are stored
	 */
	public Optional<Path> getBasePath() {
        // Any exception from getPath or Paths.get yields an empty Optional instead of propagating.
        try {
			return Optional.of(Paths.get(projectFileHandler.getPath()));
        } catch (Exception e) {
			return Optional.empty();
        }
	}

	public String encrypt(String raw) {
		return encrypt(raw, false);
	}

	/**
	 * Passes the text through unchanged unless the connection is live and end-to-end. decrypt
	 * mirrors this, so both use the same mode for a given connection state.
	 */
	public String encrypt(String raw, boolean compress) {
		if (clientService.isConnected() && clientService.getConnection().isEndToEnd()) {
			return clientService.getConnection().encrypt(raw, compress);
		}
		return raw;
	}

	public String decrypt(String encrypted, boolean decompress) {
		if (clientService.isConnected() && clientService.getConnection().isEndToEnd()) {
			return clientService.getConnection().decrypt(encrypted, decompress);
		}
		return encrypted;
	}

	@Nullable
	public String toURI(VirtualFile newFile) {
		// Returns null for files that are not session files, such as ordinary local files.
		return newFile instanceof SessionVirtualFile ? ((SessionVirtualFile) newFile).getUri() : null;
	}

	/**
	 * For a given remote URI, find the corresponding file.
	 */
	@Nullable
	public VirtualFile toFile(String uri) {
		return SessionFileSystem.getInstance().toFile(uri);
	}

	/**
	 * For a given remote URI, find the corresponding file, only when the file has already been created locally.
	 */
	@Nullable
	public VirtualFile toFileCached(String uri) {
		// Unlike toFile, this only looks up files already materialized locally; a malformed URI is
		// logged and gives null.
		try {
			String path = SessionFileSystem.getPathFromURI(uri);
			SessionFileSystem sessionFileSystem = SessionFileSystem.getInstance();
			return sessionFileSystem.findFileByPathCached(path);
		} catch (URISyntaxException e) {
			CodeTogetherCore.log(e);
			return null;
		}
	}

	/**
	 * Retrieves the full session file tree, loads it into the session file system
	 * and creates and opens a local project for it.
	 */ 
	private Project createAndOpenProject(Project projectToClose) throws InterruptedException, ExecutionException, TimeoutException {
		// Progress runs from 150 at start, through 150 to 850 for a download, up to 1000 when
		// openProject reports ready.
		ClJoining joining = clientService.getConnection().getJoining();
		joining.status(150, "Retrieving session context..."); //$NON-NLS-1$
        fileSystemService = clientService.getService(IClFileSystem.class).get(10, TimeUnit.SECONDS);
        try {
        	CodeTogetherCore.log("Retrieving full session tree"); //$NON-NLS-1$
	        CompletableFuture<String> rootFileStatsFuture = fileSystemService.getFullTree(uuid);
            // A 30-second timeout here, or a failure of getFullTree, lands in the outer catch and
            // triggers the root-stat fallback.
            String treeTxt = rootFileStatsFuture.get(30, TimeUnit.SECONDS);

            // A null or empty tree response skips everything and returns null at the end, without
            // the fallback.
            if (treeTxt != null && treeTxt.length() > 0) {
            	try {
            		//decrypt
            		String treeJson = decrypt(treeTxt, false);

                    FileStatTree tree = JsonUtil.fromJson(treeJson, FileStatTree.class);
                    // A payloadId marks the first response as a pointer. The real tree is
                    // downloaded through PayloadService, decrypted with decompression, and parsed
                    // again.
                    if (tree.payloadId != null) {
                    	int totalSize = tree.payloadSize;
                    	String actualTreeTxt = payloadService.download(tree.payloadId, tree.payloadSize, new PayloadService.ProgressCallback() {
                    		private int totalProgress;

                    		@Override
                    		public void updated(double progress) {
                    			// Progress increments accumulate. Example: payloadSize 1000 with
                    			// reports totalling 250 gives 250/1000*700 = 175, so the status is
                    			// 325.
                    			totalProgress += (int) progress;
                    			int downloadProgress = (int) ((double) totalProgress / (double) totalSize * 700);
                    			joining.status(150 + downloadProgress, null);
                    		}

                    		@Override
                    		public void finished() {
                    			joining.status(850, null);
                    		}
                    	});
						//decrypt
						treeJson = decrypt(actualTreeTxt, true);

						tree = JsonUtil.fromJson(treeJson, FileStatTree.class);
                    } else {
                    	joining.status(850, null);
                    }

                    SessionFileSystem.getInstance().loadInitialTree(tree, this);
                    //create project folder
                    projectFileHandler.create(uuid, Arrays.stream(tree.roots).map(f -> f.name).toArray(String[]::new));
                    //open the project
                    return openProject(projectFileHandler, projectToClose);
            	} catch(Exception e) {
            		// Any failure after the tree arrived is shown and logged, and returns null so
            		// join disposes the session.
            		showAndLogError("Failed to create a local project that represents the session.", e); //$NON-NLS-1$
            		return null;
            	}
            }
        } catch(Exception e) {
        	CodeTogetherCore.log("Could not retrieve FileTree in 30 seconds", e); //$NON-NLS-1$
        	// This fallback opens a project and returns it, or null when it could not be opened.
        	initializeWithRootStats(fileSystemService, projectToClose);
        	return fallbackProject;
        }
        return null;
	}

	@Override
	public void dispose() {
		if (busConnection != null)
			busConnection.disconnect();
		if (clientService.isConnected())
			clientService.disconnect();
		SessionFileSystem.getInstance().dispose(this);
		projectFileHandler.delete();
		ClEditorLookup.disposeForSession(uuid);
	}
	
	/**
	 * Must receive the project opened for this session; it stores the project and starts the
	 * remote services for it, with most callbacks completing asynchronously.
	 */
	public void initialize(Project theProject) {
		if (theProject == null)
			throw new IllegalStateException("Project should be created at this point"); //$NON-NLS-1$

		this.project = theProject;
		PropertiesComponent.getInstance(project).setValue("RunOnceActivity.ShowReadmeOnStart", true); //$NON-NLS-1$

		busConnection = project.getMessageBus().connect();

		readOnly = !clientService.getConnection().getPermissions().canWrite();
		
		IntellijLanguageClient.addServerDefinition(this);

		// Shared-cursor mode registers with a null room; any other mode gets a fresh random
		// 12-character room name.
		String room = clientService.getConnection().getJoining().getCursorMode() == JoinCursorMode.JOIN_CURSOR_SHARED
				? null : new RandomString(12).nextString();

		clientService.getService(IClPresenceService.class).thenAccept(presence -> {
			presence.registerParticipant(participant, room);

			ParticipantDetails details = new ParticipantDetails();
			details.ide = "jetbrains";
			// Stays "unknown" if the version lookup below throws.
			details.ideVersion = "unknown";
			try {
				// String plus char plus String concatenates. Example: major "10" and minor "4"
				// give "10.4".
				details.ideVersion = ApplicationInfo.getInstance().getMajorVersion() + '.' + ApplicationInfo.getInstance().getMinorVersion();
				details.ideDetails = ApplicationNamesInfo.getInstance().getFullProductNameWithEdition();
			} catch (Exception ex) {
				//new API does not exist
			}
			details.pluginVersion = CodeTogetherCore.getVersion();
			presence.registerParticipantDetails(participant, details);
		});
		
		// These calls discard their results and are made only to request each service from
		// clientService.
		clientService.getService(IClEditingEventsBroadcaster.class);
		clientService.getService(IClMarkerEventsClient.class);
		clientService.getService(IClFileSystemWatcher.class).thenAccept(fsw -> {
			// Watches from the session root URI, which covers the whole session tree.
			fsw.watchFileChanges("file:///" + uuid, new FileWatchOptions());
		});
		clientService.getService(IClConsoleServiceClient.class);


		clientService.getService(IClAbapEvents.class);
		clientService.getService(IClSearchInWorkspaceClient.class);
		clientService.getService(IClRunEventClient.class);
		clientService.getService(IClRunService.class).thenAccept(runService -> {
			runService.getRunConfigs().thenAccept(configs -> {
				RunManager runManager = RunManager.getInstance(project);
				// Each remote RunConfig becomes a local configuration of ClRunConfigurationType
				// that carries the remote config.
				for (RunConfig config : configs) {
					RunnerAndConfigurationSettings settings = runManager.createConfiguration(config.name, ClRunConfigurationType.class);
					((ClRunConfiguration) settings.getConfiguration()).setRunConfig(config);
					runManager.addConfiguration(settings);
				}
			});
		});
		clientService.getService(IClTestEventClient.class);
		if (CodeTogetherCore.isTerminalAvailable()) {
			// Clears terminal window state before remote terminal contexts arrive; terminals are
			// created only when at least one context is reported.
			TerminalUtils.clearTerminalWindowState(project);
			clientService.getService(IClTerminalService.class).thenAccept(service -> {
				service.getTerminalContexts().thenAccept(contexts -> {
					IClTerminalEventsClient terminalClient = clientService.getService(IClTerminalEventsClient.class).getNow(null);
					if (contexts.length > 0) {
						terminalClient.initializeTerminals(contexts);
					}
				});
			});
		}
		clientService.getService(IClBackendAVEvents.class);

		try {
			URI connectionURI = new URI(clientService.getConnection().getWSURL());
			URI wsURL = new URI(connectionURI.getScheme(), null, connectionURI.getHost(), connectionURI.getPort(),
					"/fwd", null, null);
			ClPortsContainer portsContainer = ClPortsContainerManager.getInstance().getFor(this);
			portsContainer.getProcessService().setConnection(clientService.getConnection(), wsURL);
		} catch(Exception e) {
			// A failure here is logged and does not undo the initialization already done.
			CodeTogetherCore.log(e);
		}
	}

	/**
	 * Opens the local project of the session.
	 * @return the opened project, or null if it was not opened
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Project openProject(ProjectFileHandler projectFileHandler, Project projectToClose) {
		//informing the user that the session is about to be opened
		clientService.getConnection().getJoining().status(1000, "Session ready."); //$NON-NLS-1$
		// Blocks until the joining UI answers; false disconnects and returns null, so nothing is
		// opened.
		boolean result = clientService.getConnection().getJoining().ready().join();

		if(!result) {
			if(clientService != null && clientService.getConnection() != null) {
				clientService.getConnection().disconnect();
			}
			return null;
		} 

		// Saved before being overridden below, so the user's choice can be restored after opening.
		int confirmOpenNewProjectValue = GeneralSettings.getInstance().getConfirmOpenNewProject();

		// The UI lambda cannot assign a local variable, so the opened project is passed out
		// through this reference.
		AtomicReference<Project> result2 = new AtomicReference<>(); 

		// Runs on the UI thread and waits for it, so result2 is final by the time it is read.
		UIUtils.runInUISync(()-> {
			projectFileHandler.setupTrust();
			
			//Rider opens the session through its SolutionManager
			if("Rider".equalsIgnoreCase(ApplicationNamesInfo.getInstance().getProductName())) { //$NON-NLS-1$
				String mgrName = "com.jetbrains.rider.projectView.SolutionManager"; //$NON-NLS-1$
				
				//Trigger VirtualFileManager to create a new VirtualFile object knowing that 
				//this code is starting from the UI thread anyways
				VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(new File(projectFileHandler.getPath()));
				
				Project projectSolution = null;
				try {
					Class solutionClass = ClSession.class.getClassLoader().loadClass(mgrName);						
					Object solution = solutionClass.getField("INSTANCE").get(null); //$NON-NLS-1$

					Method m = solutionClass.getMethod("openFile", Project.class, boolean.class, VirtualFile.class);
					projectSolution = (Project) m.invoke(solution, null, false, file);
				} catch (Exception e) {
					CodeTogetherCore.log(e);
				}
				// Paths are normalized to forward slashes before removal. Example: "C:\a\b"
				// becomes "C:/a/b".
				if(projectSolution != null)
					RecentProjectsManagerWrapper.removePath(projectFileHandler.getPath().replace('\\', '/'));
				result2.set(projectSolution);
				return;
			}

			//Doing this to disable the system dialogs
			if (projectToClose != null)
				GeneralSettings.getInstance().setConfirmOpenNewProject(GeneralSettings.OPEN_PROJECT_SAME_WINDOW);
	
			// Tries openExistingProject with the folder as both paths and a default task. Missing
			// classes or methods are ignored, other throwables are logged, and both leave
			// canUseNewAPI false so loadAndOpenProject runs.
			boolean canUseNewAPI = false;
			try {
				PlatformProjectOpenProcessor p = PlatformProjectOpenProcessor.getInstance();
				//looked up reflectively as OpenProjectTask is missing on older platforms
				Class<?> cls = Class.forName("com.intellij.ide.impl.OpenProjectTask");
				Method openExistingProject = p.getClass().getMethod("openExistingProject", java.nio.file.Path.class, java.nio.file.Path.class, cls);

				java.nio.file.Path p1 = projectFileHandler.toPath();
				Object opened = openExistingProject.invoke(p, p1, p1, cls.newInstance());
				if(opened != null)
					RecentProjectsManagerWrapper.removePath(projectFileHandler.getPath().replace('\\', '/'));
				result2.set((Project) opened);
				canUseNewAPI = true;
			}  catch(ClassNotFoundException | IllegalAccessException | InstantiationException | NoSuchMethodException e) {
				//ignore it as it is not supported
			} catch(Throwable t) {
				CodeTogetherCore.log(t); //do not ignore exceptions from reflection
			}

			if (!canUseNewAPI) {
				try {
					Project project = ProjectManager.getInstance().loadAndOpenProject(projectFileHandler.getPath());
					if(project != null)
						RecentProjectsManagerWrapper.removePath(projectFileHandler.getPath().replace('\\', '/'));
					result2.set(project);
				} catch (IOException | JDOMException e) {
					CodeTogetherCore.log(e);
				}
			}
		});

		Project newProject = result2.get();
		// The saved setting is restored only when a project opened and same-window mode had been
		// forced.
		if (newProject != null && projectToClose != null) {
			// We restore the original value
			GeneralSettings.getInstance().setConfirmOpenNewProject(confirmOpenNewProjectValue);
		}
		return newProject;
	}
	
	/**
	 * Fallback that builds the project folder from the names of the root's direct children. On IO
	 * or URI errors it shows an error and leaves fallbackProject unchanged.
	 */
	private void initializeWithRootStats(IClFileSystem files, Project projectToClose) throws InterruptedException, ExecutionException, TimeoutException {
		FileStat stat = files.getFileStat("file:///" + uuid).get(10, TimeUnit.SECONDS);
		try {
			projectFileHandler.create(uuid, Arrays.stream(stat.children).map(this::getName).toArray(String[]::new));
			fallbackProject = openProject(projectFileHandler, projectToClose);
		} catch (IOException | URISyntaxException e) {
			showAndLogError("Failed to create a local project that represents the session.", e); //$NON-NLS-1$
		}
	}

	private String getName(FileStat s) {
		String id;
		try {
			URI uri = new URI(s.uri);
			id = uri.getSchemeSpecificPart();
		} catch(URISyntaxException e) {
			id = s.uri;
		} 

		return id.substring(id.lastIndexOf('/') + 1);
	}

	private void showError(String title, String message) {
		CodeTogetherNotifier.showError(title, message, startProject);
	}

	private void showError(String message) {
		CodeTogetherNotifier.showError(message, startProject);
	}

	private void showAndLogError(String message, Throwable t) {
		CodeTogetherNotifier.showError(message, startProject);
		CodeTogetherCore.log(message, t);
	}

	/**
	 * Inner class that reads the outer session's project and projectFileHandler.
	 */
	public class ClProjectModuleManager {

		@Nullable
		public String extractModuleName(String uri) {
			if (uri.startsWith("/")) { //$NON-NLS-1$
				uri = uri.substring(1);
			}

			String[] parts = uri.split("/"); //$NON-NLS-1$
			if (parts.length < 2) {
				return null;
			}

			return parts[1];
		}

		public boolean hasModule(String name) {
			return project != null && Arrays.stream(ModuleManager.getInstance(project).getModules()).map(Module::getName).anyMatch(x -> x.equals(name));
		}

		/**
		 * Scheduled as an async UI write. hasModule is checked again when it runs, so a module
		 * added in between is not created twice, and a name clash from loadModule is swallowed.
		 */
		public void addModule(String name) {
			if (project == null) {
				return;
			}

			UIUtils.writeInUIAsync(() -> {
				if (!hasModule(name)) {
					try {
						String imlFile = projectFileHandler.createNewModule(name);
						ModuleManager.getInstance(project).loadModule(imlFile);
					} catch (ModuleWithNameAlreadyExists e) {
					} catch (IOException | JDOMException | URISyntaxException e) {
						CodeTogetherCore.log(e);
					}
				}
			});
		}

		public void removeModule(String name) {
		}

	}


	/**
	 * Session-wide read-only is checked before per-file writability; either refusal shows a
	 * notification and throws IOException.
	 */
	public void throwIOErrorIfReadOnly(SessionVirtualFile file) throws IOException {
		if(readOnly) {
			if(!loggedReadOnly) {
				loggedReadOnly = true;
				CodeTogetherCore.log("CodeTogether blocked changes to the filesystem from the remote participant as the session is read-only.");
			}
			String errorMessage = "CodeTogether session is read-only; you are unable to perform file operations"; //$NON-NLS-1$
			CodeTogetherNotifier.showError(errorMessage, project);
			throw new IOException(errorMessage);
		} else if(!file.isWritable()) {
			String errorMessage = "This file shared by CodeTogether file is read-only and may not be modified"; //$NON-NLS-1$
			CodeTogetherNotifier.showError(errorMessage, project);
			throw new IOException(errorMessage);
		}
	}

	public AlertMessage getSassLicenseAlert() {
		return sassLicenseAlert;
	}

	/**
	 * A null message clears the alert; alert listeners are notified in both cases.
	 */
	public void setSaasLicenseState(String licenseMessage) {
		sassLicenseAlert = null;
		if (licenseMessage != null) {
			sassLicenseAlert = new AlertMessage("", licenseMessage, null, true); //$NON-NLS-1$
		}
		AlertsEventBus.getInstance().alertsChanged();
	}

    public boolean shouldReconnect() {
    	return clientService.shouldReconnect();
    }
}
