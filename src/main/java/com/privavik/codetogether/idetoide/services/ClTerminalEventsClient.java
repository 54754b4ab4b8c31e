/*
 * Mirrors terminals shared by the host as local IDE terminal tabs, keeping one ClSharedTerminal
 * per terminal id in a synchronized map. Incoming calls create, update, feed data to, focus and
 * close these mirrors. Each mirror opens its widget asynchronously on the UI thread and exposes it
 * through a future, so output that arrives early is queued and flushed once the widget's process
 * connector is found. Write access is asked of the host after a confirmation popup, and registered
 * listeners hear about each context change.
 */
package com.privavik.codetogether.idetoide.services;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.TerminalContext;
import com.privavik.codetogether.apis.structs.TerminalContext.TerminalPermission;
import com.privavik.codetogether.idetoide.apis.IClTerminalEventsClient;
import com.privavik.codetogether.idetoide.apis.IClTerminalService;
import com.privavik.codetogether.idetoide.apis.SessionState;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.idetoide.terminal.ClientPtyProcessWrapper;
import com.privavik.codetogether.terminal.ITerminalListener;
import com.privavik.codetogether.util.CodeTogetherNotifier;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.TerminalUtils;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.notification.Notification;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.terminal.JBTerminalWidget;
import com.intellij.ui.content.Content;
import com.jediterm.terminal.ProcessTtyConnector;
import com.jediterm.terminal.TtyConnector;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.terminal.TerminalView;

public class ClTerminalEventsClient extends AbstractIncomingAPI implements IClTerminalEventsClient {

	public static String READONLY_TERMINAL_CONNECT_MSG = "> Connection established. Waiting for host output...\n\r";
	public static String READWRITE_TERMINAL_CONNECT_MSG = "> Team-writable connection established. Hit <Enter> for prompt.\n\r";
	
	/**
	 * Keyed by terminal id. Multi-step operations lock the map itself, because the synchronized
	 * wrapper guards only single calls.
	 */
	private final Map<String, ClSharedTerminal> sharedTerminals = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Told terminalContextsChanged after a create, a close or an update that found its terminal;
	 * forEach runs while holding the set's lock.
	 */
	private final Set<ITerminalListener> listeners = Collections.synchronizedSet(new HashSet<>());

	private boolean writeComingSoonShowed = false;
	/**
	 * Fixed at construction; when true, create, close, update, onData and initializeTerminals
	 * return at once, and createTerminalInternal returns null.
	 */
	private final boolean terminalsDisabled = !CodeTogetherCore.isTerminalAvailable();
	
	private final ReadWriteRequestor readWriteRequestor = new ReadWriteRequestor();
	
	/**
	 * Runs the two-step write request: the local user confirms, then the host decides.
	 * pendingRequests allows at most one open popup per terminal id.
	 */
	private final class ReadWriteRequestor {

		private final Map<String, CompletableFuture<Boolean>> pendingRequests = new HashMap<>();
		
		/**
		 * A repeat call while a popup is open does nothing, because showRequest returns null. On
		 * an accepted host reply the context is promoted to READ_WRITE and passed through
		 * updateTerminal so listeners see it. The pending entry is removed after a host reply, or
		 * at once when the user says no or there is no connection, so a later request can open a
		 * new popup.
		 */
		public void sendRequest( String terminalId, String participantId ) {
			synchronized( sharedTerminals ) {
				ClSharedTerminal terminal = sharedTerminals.get( terminalId );
				if( terminal != null ) {
					TerminalContext context = terminal.context;
					CompletableFuture<Boolean> pendingRequestFuture = showRequest( context );
					if( pendingRequestFuture != null ) {
						// The follow-up runs on the default async executor rather than on the UI
						// thread that completed the popup future.
						pendingRequestFuture.thenAcceptAsync( (sendRequest) -> {
							if (sendRequest && connection != null) {
								connection.getService(IClTerminalService.class).thenAccept( (terminalService) -> {
									terminalService.requestReadWrite( terminalId, participantId ).thenAccept( (accepted) -> {
										
										if( accepted ) {
											// The same context object goes back in, so update sees
											// an unchanged title and renames nothing; only the
											// listeners are notified.
											context.permission = TerminalPermission.READ_WRITE;
											updateTerminal( context );
											showResult( context, true );
										} else {
											showResult( context, false );
										}
										
										pendingRequests.remove( context.id );
									});
								});	
							} else {
								pendingRequests.remove( context.id );
							}
						});
					}	
				}
			}
		}
		
		// returns null if a popup is already open for this terminal
		private CompletableFuture<Boolean> showRequest( TerminalContext context ) {
			if( pendingRequests.get( context.id ) != null ) {
				return null;
			}
			CompletableFuture<Boolean> pendingRequestFuture = new CompletableFuture<>();
			pendingRequests.put( context.id, pendingRequestFuture );
			String message = "Would you like to ask the host for write access to the \"" + context.title +
					"\" terminal?";
			UIUtils.runInUIAsync( () -> {
				// The button actions need the notification that showConfirm returns, which does
				// not exist yet when they are built, so they read it through this holder. Each
				// button completes the future and then expires the popup.
				AtomicReference<Notification> notification = new AtomicReference<Notification>();
				notification.set( CodeTogetherNotifier.showConfirm("Terminal Read/Write Request", message, ClTerminalEventsClient.this.session.project, new String[]{"Yes", "No"}, new Runnable[]{ 
						() -> {
							pendingRequestFuture.complete(true); 
							notification.get().expire(); 
						}, 
						() -> {
							pendingRequestFuture.complete(false); 
							notification.get().expire(); 
						} } ) );
			});
			
			return pendingRequestFuture;
		}
		
		private void showResult( TerminalContext context, boolean accepted ) {
			String message = accepted ? 
				"You now have write access to \"" + context.title + "\"." :
				"Your request for write access to \"" + context.title + "\" was denied.";
			UIUtils.runInUIAsync( () -> {
				if( accepted ) {
					CodeTogetherNotifier.showInfo( message, ClTerminalEventsClient.this.session.project );
				} else {
					CodeTogetherNotifier.showError( message, ClTerminalEventsClient.this.session.project );
				}
			});
		}
	}

	@Override
	public void createTerminal(String terminalId, String title ) {
		createTerminal( terminalId, title, false);
	}

	@Override
	public void createTerminal(String terminalId, String title, boolean showInitString ) {
		createTerminalInternal( terminalId, title, TerminalPermission.READ_ONLY, showInitString );
	}
	
	/**
	 * Registers a new mirror and starts opening its widget; put replaces any entry already held
	 * under the same id. The connect banner is forced past acceptData, which is switched on only
	 * afterwards, so the banner is queued ahead of any host output.
	 */
	public ClSharedTerminal createTerminalInternal (String terminalId, String title, TerminalPermission permission, boolean showInitString) {
		
		if (terminalsDisabled)
			return null;

		ClSharedTerminal terminal = null;
		synchronized (sharedTerminals) {
			terminal = new ClSharedTerminal( terminalId, title, permission );
			sharedTerminals.put(terminalId, terminal);
			terminal.openTerminalWidget();
			
			// The banner text depends on permission: READ_ONLY gets the waiting message, anything
			// else the team-writable one.
			if( showInitString ) {
				terminal.onData( terminal.context.permission == TerminalPermission.READ_ONLY ? 
						READONLY_TERMINAL_CONNECT_MSG : READWRITE_TERMINAL_CONNECT_MSG, true);
			}
			terminal.setAcceptData( true );
		}
		
		synchronized (listeners) {
			listeners.forEach(ITerminalListener::terminalContextsChanged);
		}
		return terminal;
	}
		
	@Override
	public void closeTerminal(String terminalId) {
		if (terminalsDisabled)
			return;
			
		// A single remove is atomic through the synchronized wrapper, so no explicit lock is taken
		// here.
		ClSharedTerminal terminal = sharedTerminals.remove(terminalId);
		if (terminal != null) {
			terminal.close();
			synchronized (listeners) {
				listeners.forEach(ITerminalListener::terminalContextsChanged);
			}
		}
	}

	@Override
	public void changePermissions(TerminalContext context) {

	}

	@Override
	public void updateTerminal(TerminalContext context) {
		if (terminalsDisabled) {
			return;
		}
		
		synchronized (sharedTerminals) {
			ClSharedTerminal terminal = sharedTerminals.get(context.id);
			if (terminal != null) {
				terminal.update(context);
				synchronized (listeners) {
					listeners.forEach(ITerminalListener::terminalContextsChanged);
				}
			}
		}
	}

	@Override
	public void onData(String terminalId, String data) {
		if (terminalsDisabled)
			return;

		synchronized (sharedTerminals) {
			ClSharedTerminal terminal = sharedTerminals.get(terminalId);
			if (terminal != null) {
				terminal.onData(data);
			}
		}
	}

	@Override
	public TerminalContext[] getTerminalContexts() {
		// Returns a snapshot array of contexts in HashMap order, which is not creation order.
		return sharedTerminals.values()
			.stream()
			.map( ClSharedTerminal::getContext )
			.toArray( TerminalContext[]::new );
	}
	
	@Override
	public CompletableFuture<Boolean> requestReadWrite(String terminalId, @Nullable String participant) {
		if( connection != null ) {
			readWriteRequestor.sendRequest( terminalId, participant );
		}
		return CompletableFuture.completedFuture( null );
	}
	
	@Override
	public void stopSharing(String terminalId) {
	}

	/**
	 * An open mirror is brought forward once its widget exists: on the UI thread its tab is
	 * selected, and the tool window is shown first if hidden. A mirror that is not open, for
	 * example after its widget was disposed, gets a fresh widget instead.
	 */
	@Override
	public void focus(String terminalId) {
		synchronized( sharedTerminals ) {
			ClSharedTerminal terminal = sharedTerminals.get(terminalId);
			if( terminal != null ) {
				if( terminal.isOpen() ) {
					terminal.widget.thenAccept( (widget) -> {
						UIUtils.runInUIAsync( () -> {
							ToolWindow window = TerminalUtils.getTerminalWindow( session.project );
							if( window != null ) {
								Runnable focusTerminal = () -> {
									Content contentToFocus = TerminalUtils.getContent(widget, window, session.project);
									if( contentToFocus != null ){
										window.getContentManager().setSelectedContent( contentToFocus, true, true );
									}	
								};
								// show runs focusTerminal as its callback, so selection happens
								// after the window appears.
								if( ! window.isVisible() ) {
									window.show(focusTerminal);
								} else {
									focusTerminal.run();
								}
							}
						});
					});
				} else {
					terminal.openTerminalWidget();
				}
			}
		}
	}
	
	/**
	 * A deferred task waits for the terminal tool window, then creates one mirror per context with
	 * the banner shown. It selects the tab of the active one without taking focus, once that
	 * widget is ready. Each call also adds a session listener that closes and forgets every mirror
	 * when the session ends.
	 */
	@Override
	public void initializeTerminals(TerminalContext[] contexts) {
		if (terminalsDisabled)
			return;

		DeferredTask openTerminalsTask = new DeferredTask() {
			
			@Override
			protected void run() {
				ToolWindow window = TerminalUtils.getTerminalWindow( session.project );
				if( window != null ) {	
					ClSharedTerminal toActivate = null;
					for( TerminalContext context : contexts ) {
						ClSharedTerminal terminal = createTerminalInternal( context.id, context.title, context.permission, true );
						// When several contexts are active, the last one in the array wins.
						if( context.active && terminal != null ) {
							toActivate = terminal;
						}
					}
					if( toActivate != null ) {
						toActivate.widget.thenAccept( (widget) -> {
							UIUtils.runInUIAsync( () -> {
									Content content = TerminalUtils.getContent(widget, window, session.project);
									if( content != null) {
										window.getContentManager().setSelectedContent( content, false, false );
									}
							} );
						});
					}
				} else {
					// Reschedules this same task with a 1000 delay until the tool window exists.
					schedule( 1000L );
				}
			}
		};
		openTerminalsTask.schedule( 0L );
		
		ClSessionManager.getInstance().addClientListener( session.uuid, ( state ) -> {
			if (state == SessionState.ENDED) {
				synchronized (sharedTerminals) {
					sharedTerminals.values().forEach(ClSharedTerminal::close);
					sharedTerminals.clear();
				}
			}
		});
	}

	@Override
	public void addTerminalListener(ITerminalListener listener) {
		listeners.add(listener);
	}
	
	@Override
	public void removeTerminalListener(ITerminalListener listener) {
		listeners.remove(listener);
	}

	@Override
	public Optional<ClSharedTerminal> getSharedTerminal( Process process ) {
		synchronized (sharedTerminals) {
			// getNow(false) counts a mirror whose widget is not ready yet as not matching, instead
			// of blocking; the first match found is returned.
			return sharedTerminals.values().stream()
					.filter((shared) -> shared.isMatching( process ).getNow(false))
					.findFirst();
		}
	}

	/**
	 * One host terminal seen locally. It holds its context, its widget future and the state needed
	 * to deliver queued output.
	 */
	public class ClSharedTerminal {
		
		/**
		 * Completed with the widget after a 1000 delay. The dispose hook replaces it with a fresh,
		 * incomplete future, so callbacks added later wait for a reopen.
		 */
		public CompletableFuture<JBTerminalWidget> widget;
		private TerminalContext context;
		private ProcessTtyConnector connector;
		private boolean open;
		private boolean acceptData;
		/**
		 * Set when the tool window was hidden and no local terminal is registered. openTerminal
		 * then removes the first tab unless it belongs to a shared terminal.
		 */
		private boolean closeInitialLocal;
		/**
		 * Fair queue of output chunks awaiting delivery. add throws IllegalStateException when
		 * 1024 chunks are waiting.
		 */
		private final BlockingQueue<String> dataQueue = new ArrayBlockingQueue<String>(1024, true);
		
		ClSharedTerminal(String terminalId, String title, TerminalPermission permission) {
			this.context = new TerminalContext( terminalId, title, permission, true);
		}
		
		/**
		 * Replaces the widget future, then on the UI thread finds the terminal tool window. If
		 * none exists it polls every 500 until one appears. A hidden window is shown with
		 * openTerminal as its callback; a visible one runs openTerminal at once.
		 */
		public void openTerminalWidget() {
			widget = new CompletableFuture<>();
			
			UIUtils.runInUIAsync( () -> { 
				Runnable openTerminal = () -> {
					if( closeInitialLocal ){
						ToolWindow window = TerminalUtils.getTerminalWindow( session.project );
						if( window != null ){
							
							TerminalView.getInstance(session.project);
							Content[] contents = window.getContentManager().getContents();
							if( contents.length > 0 ) {
								// Only the first tab is considered. It is kept if any mirror's
								// ready widget maps to that same content.
								Content candidateToClose = contents[0];
								boolean firstIsShared = sharedTerminals.values().stream()
									.anyMatch( (shared) -> {
										JBTerminalWidget sharedWidget = shared.widget.getNow(null);
										if( sharedWidget != null ) {
											Content content = TerminalUtils.getContent( sharedWidget, session.project);
											return (content != null && content.equals(candidateToClose));
										}
										return false;
										});
								
								if( ! firstIsShared ) {
									// Removal is posted as a separate UI task rather than done
									// inside this callback.
									UIUtils.runInUIAsync( () -> window.getContentManager().removeContent( candidateToClose, true, true, true ) );
								}
							}
						}
					}
					
					JBTerminalWidget terminalWidget = TerminalUtils.createTerminal( this.context.title, session.project );
					
					if( terminalWidget != null ) {
						// When the widget is disposed the mirror resets to not open with no cached
						// connector. focus then reopens it and getConnector looks the connector up
						// again.
						Disposer.register( terminalWidget, () -> {
							ClSharedTerminal.this.widget =  new CompletableFuture<>();
							ClSharedTerminal.this.open = false;
							ClSharedTerminal.this.connector = null;
						});
						// open and the widget future are set only after this delay, so until then
						// focus reopens and early data stays queued.
						DeferredTask task = new DeferredTask() {
							
							@Override
							protected void run() {
								ClSharedTerminal.this.open = true;
								ClSharedTerminal.this.widget.complete(terminalWidget);		
							}
						};
						task.schedule( 1000L );
					}
				};
				
				ToolWindow window = TerminalUtils.getTerminalWindow( session.project );
				if( window == null ) {
					DeferredTask task = new DeferredTask() {
						
						@Override
						protected void run() {
							ToolWindow window = TerminalUtils.getTerminalWindow( session.project );
							if( window == null ) {
								schedule( 500L );
							} else if( ! window.isVisible() ) {
								// special case to avoid immediately closing an initial local terminal if the tool window isn't yet visible
								ClSharedTerminal.this.closeInitialLocal = localTerminals.isEmpty();
								window.show( openTerminal );
							} else {
								openTerminal.run();
							}
						}
					};
					task.schedule( 500L );
					
				} else if( ! window.isVisible() ) {
					// special case to avoid immediately closing an initial local terminal if the tool window isn't yet visible
					this.closeInitialLocal = localTerminals.isEmpty();
					window.show( openTerminal );
				} else {
					openTerminal.run();
				}
			});	
		}
		
		public void setAcceptData( boolean accept ) {
			this.acceptData = accept;
		}
		
		public boolean isOpen() {
			return this.open;
		}
		
		public TerminalContext getContext() {
			return this.context;
		}
		
		/**
		 * Renames the tab only when the title changed, and only once the widget exists. The stored
		 * context is replaced either way.
		 */
		public void update( TerminalContext newContext ) {
			
			if( ! this.context.title.equals( newContext.title ) ) {
				widget.thenAccept( (widget) -> {
					UIUtils.runInUIAsync( () -> {						
						Content content = TerminalUtils.getContent( widget, session.project );
						if( content != null ) {
							content.setDisplayName( newContext.title );
						}
					});
				});	
			}
			this.context = newContext;
		}
		
		public void onData(String data) {
			onData( data, false );
		}
		
		/**
		 * Chunks are queued first and drained in order by whichever widget callback runs. For
		 * example "a" and "b" arriving before the widget register two callbacks: the first
		 * delivers both, the second finds the queue empty. A failing chunk is logged and the drain
		 * goes on. Nothing is delivered unless the connector's process is a
		 * ClientPtyProcessWrapper.
		 */
		public void onData(String data, boolean force) {
			if( force || this.acceptData ){
				this.dataQueue.add( data );
				widget.thenAccept( (widget) -> {
					getConnector(widget).ifPresent( (connector) -> {
						Process myProcess = connector.getProcess();
						if (myProcess instanceof ClientPtyProcessWrapper) {
							String next;
							while ((next = this.dataQueue.poll()) != null) {
								try {
									((ClientPtyProcessWrapper) myProcess).onData(next);
								} catch (Exception e) {
									CodeTogetherCore.log(e);
								}
							}
						}
					});
				});	
			}		
		}

		/**
		 * Acts only once the widget future completes: on the UI thread it removes the widget's tab
		 * if found, then closes the widget.
		 */
		public void close() {
			widget.thenAccept( (widget) -> {
				UIUtils.runInUIAsync( () -> {
					ToolWindow window = TerminalUtils.getTerminalWindow( session.project );
					if( window != null ) {
						Content contentToClose = TerminalUtils.getContent(widget, window, session.project);
						if( contentToClose != null ) {
							window.getContentManager().removeContent(contentToClose, true, false, false );
						}
					}
					widget.close();
				});
			});
		}
		
		public CompletableFuture<Boolean> isMatching( Process process ) {
			return widget.thenApply( (widget) -> {
				TtyConnector connector = widget.getTtyConnector();

				if (connector instanceof ProcessTtyConnector) {
					Process myProcess = ((ProcessTtyConnector) connector).getProcess();
					return myProcess.equals(process);
				}
				
				return false;
			});
		}
		
		/**
		 * Caches the connector once found. A connector that is not a ProcessTtyConnector is
		 * searched through its declared "connector" field by reflection. If both lookups fail the
		 * cache stays null, so the next call tries again.
		 */
		private Optional<ProcessTtyConnector> getConnector(JBTerminalWidget widget) {
			if (this.connector == null) {
				TtyConnector connector = widget.getTtyConnector();

				if (connector instanceof ProcessTtyConnector) {
					this.connector = (ProcessTtyConnector) connector;
				} else {
					try {
						Field connectorField = ((Object) connector).getClass().getDeclaredField( "connector" );
						connectorField.setAccessible( true );
						Object wrappedConnector = connectorField.get(connector);
						if( wrappedConnector instanceof ProcessTtyConnector) {
							this.connector = (ProcessTtyConnector) wrappedConnector;
						}
					} catch (NoSuchFieldException | IllegalAccessException e) {
					}
				}
			}
			return Optional.ofNullable( this.connector );
		}
	}

	/**
	 * Local terminal widgets registered from outside; only their emptiness matters, to decide
	 * closeInitialLocal.
	 */
	private final Set<JBTerminalWidget> localTerminals = new HashSet<>();

	@Override
	public void registerLocalTerminal(JBTerminalWidget terminalWidget) {
		localTerminals.add(terminalWidget);
	}
	
	@Override
	public void unregisterLocalTerminal(JBTerminalWidget terminalWidget) {
		localTerminals.remove(terminalWidget);
	}

}
