/*
 * Keeps a colored border around the main editor panel and a clickable status label floating at its
 * bottom-right corner, both reflecting the user's place in a shared editing session. Subclasses
 * supply room, participant and driver data through the abstract methods. roomsChanged turns that
 * data into cached fields (lastDriver, codingWithCount, otherName, aloneTargetRoom) and schedules
 * a redraw on the UI thread. editorState derives a state from those fields plus the
 * PseudoAloneManager; messageForState and colorsForState map the state to HTML text and colors for
 * updateVisual, and linkClicked routes label clicks by the same state. The constructor registers
 * with the manager and the settings service, and dispose undoes that.
 */
package com.privavik.codetogether.ui.visuals;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.Room;
import com.privavik.codetogether.ui.settings.ISettingsListener;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.ui.SelectFromListDialog;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.JBColor;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Subclasses provide room membership, participant names and the actions behind each link; this
 * class owns the label, the border and the cached session state.
 */
public abstract class AbstractEditorEnhancerManager {

	/**
	 * Mutable holder for the three colors updateVisual applies; colorsForState builds a fresh one
	 * per call, so a caller can overwrite a field, as linkClicked does, without affecting later
	 * states.
	 */
	public static class EnhancerColors {
		JBColor labelBackground;
		JBColor labelForeground;
		JBColor border;

	}
	
	/**
	 * Never stored: editorState recomputes it on each call from the current fields.
	 */
	public enum EditorState {
		WAITING_FOR_OTHERS,
		ALONE,
		TOGETHER,
		PSEUDO_ALONE_BROWSING,
		PSEUDO_ALONE_REQUEST_DRIVER
	}
	
	/**
	 * Milliseconds the "URL copied" confirmation stays before linkClicked's timer restores the
	 * normal message.
	 */
	private static final int SHOW_MESSAGE_TIMEOUT = 3000;

	private final JPanel mainEditorsPanel;
	
	private JLayeredPane layeredPane;
	private HyperlinkLabel linkLabel;
	/**
	 * When false, updateVisual only clears the border and leaves the label untouched.
	 */
	private boolean showStatusLabel;
	protected String participantId;
	/**
	 * Starts true, so onPseudoAloneChange skips redraws until roomsChanged has seen this user in a
	 * room with others.
	 */
	private boolean currentlyAlone = true;
	private boolean pseudoAlone;
	/**
	 * Shown with an "s" suffix in messageForState; the countdown wording is used only at 20 or
	 * below.
	 */
	private int pseudoAloneBackoffRemaining;
	private boolean pseudoAloneRequestingDriver;
	@SuppressWarnings("unused")
    private boolean isDark;
	
	private JBColor waitingBorderColor;
	private JBColor waitingLabelBackground;
	private JBColor labelForeground;
	private JBColor pseudoAloneBorderColor;
	private JBColor pseudoAloneLabelBackground;
	private JBColor togetherBorderColor;
	private JBColor togetherLabelBackground;
	private JBColor aloneBorderColor;
	private JBColor aloneLabelBackground;
	private JBColor statusMessageLabelBackground;

	/**
	 * Participant id seen driving at the last refresh, or null while alone; messageForState uses
	 * it both for the name and to tell whether this user drives.
	 */
	private String lastDriver;
	/**
	 * Number of other participants in this user's room, counted at the last refresh.
	 */
	private int codingWithCount;
	/**
	 * Name of the single other participant, or of the target room's last driver while alone; null
	 * when there is more than one.
	 */
	private String otherName;
	private Room aloneTargetRoom;
	/**
	 * Makes the next roomsChanged rebuild the cached state even if nothing changed; roomsChanged
	 * clears it.
	 */
	protected boolean forceRefresh;
	private PseudoAloneManager manager;
	/**
	 * Room id from the previous refresh, compared to detect a room switch.
	 */
	private String lastMyRoom;
	private boolean disposed = false;
	private ISettingsListener settingsListener;
    private boolean canGoAlone;
	/**
	 * Whether the previous messageForState call was in a pseudo-alone state; leaving that state as
	 * the driver triggers the one-off driver-changed notice.
	 */
	private boolean wasInPseudoAlone = false;
	/**
	 * Epoch milliseconds until which the driver-changed notice stays; -1 once cleared.
	 */
	private long driverChangedShowsUntil;
	private DeferredTask driverChangedTask;

	public AbstractEditorEnhancerManager(PseudoAloneManager manager, String participantId,
			JPanel mainEditorsPanel, boolean canGoAlone) {
		this.manager = manager;
		this.participantId = participantId;
		this.canGoAlone = canGoAlone;
		// The preference is stored as text: any value other than "true" hides the label, and a
		// missing value counts as "true".
		showStatusLabel = "true".equals(SettingsService.getInstance().getPreference("codetogether.show.status.label", "true"));

		// setup colors
		waitingBorderColor = namedColor("waitingBorderColor", 0x80, 0x80, 0x80, 0xbe, 0xbe, 0xbe);
		waitingLabelBackground = namedColor("waitingLabelBackgroundColor", 0xbe, 0xbe, 0xbe, 0xbe, 0xbe, 0xbe);
		pseudoAloneBorderColor = namedColor("pseudoAloneBorderColor", 0xc5, 0xb1, 0x00, 0xc5, 0xb1, 0x00);
		pseudoAloneLabelBackground = namedColor("pseudoAloneLabelBackground", 0xc5, 0xb1, 0x00, 0xc5, 0xb1, 0x00);
		togetherBorderColor = namedColor("togetherBorderColor", 0x91, 0x83, 0x00, 0xdb, 0xc6, 0x00);
		togetherLabelBackground = namedColor("togetherLabelBackground", 0xdb, 0xc6, 0x00, 0xdb, 0xc6, 0x00);
		aloneBorderColor = namedColor("aloneBorderColor", 0xbc, 0xd9, 0xf2, 0xbc, 0xd9, 0xf2);
		aloneLabelBackground = namedColor("aloneLabelBackground", 0xbc, 0xd9, 0xf2, 0xbc, 0xd9, 0xf2);
		statusMessageLabelBackground = namedColor("statusMessageLabelBackground", 0x94, 0xc9, 0x96, 0x94, 0xc9, 0x96);
		labelForeground = namedColor("labelForeground", 0, 0, 0, 0, 0, 0);

		// register us
		manager.setEditorEnhancer(this);
		
		// get the components we're going to enhance
		this.mainEditorsPanel = mainEditorsPanel;

		// Without a root pane no label, layered pane or listeners are set up; only the first
		// updateVisual attempt below still runs.
		JRootPane rootPane = UIUtil.getRootPane(mainEditorsPanel);
		if(rootPane != null) {
			layeredPane = rootPane.getLayeredPane();
			// create the label + margins
			JPanel p = new JPanel();
			p.setLayout(new BorderLayout());
			p.setBorder(new EmptyBorder(3,3,3,3));
			linkLabel = new HyperlinkLabel();
			
			p.add(linkLabel, BorderLayout.CENTER);
			// Layer 100 sits above the layered pane's default layer (0), so the label floats over
			// editor content.
			layeredPane.setLayer(p, 100);
			layeredPane.add(p);
			// The event's description carries the link text; linkClicked checks it for "Stop" to
			// tell the two links apart.
			linkLabel.addHyperlinkListener((event) -> linkClicked(event.getDescription()));

			linkLabel.setVisible(showStatusLabel);
			p.setVisible(showStatusLabel);

			settingsListener = pref -> {
				if("codetogether.show.status.label".equals(pref)) {
					// Component state is touched only while the component is still displayable;
					// the redraw below runs either way.
					if(linkLabel.isDisplayable()) {
						showStatusLabel = "true".equals(SettingsService.getInstance().getPreference("codetogether.show.status.label", "true"));
						linkLabel.setVisible(showStatusLabel);
					}
					if(p.isDisplayable())
						p.setVisible(showStatusLabel);
					updateVisual(colorsForState(), messageForState());
				}
			};
			SettingsService.getInstance().addSettingsListener(settingsListener);

			// The label's bounds are in layered-pane coordinates, so they must be recomputed
			// whenever the editors panel moves or resizes.
			mainEditorsPanel.addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					updateLabelLocation();
				};
				public void componentMoved(ComponentEvent e) {
					updateLabelLocation();
				}
			});
		}
		// updateVisual calls abstract methods from this constructor, before subclass fields are
		// assigned; any exception is swallowed so construction still completes.
		try {
			updateVisual(colorsForState(), messageForState());
		} catch(Exception e) {
			// ignore			
		}
	}

	/**
	 * Records the manager's pseudo-alone flags, then forces a full refresh on the UI thread using
	 * the current room list.
	 */
	public void onPseudoAloneChange(boolean workingPseudoAlone, int backoffRemaining,
			boolean requestingDriver, PseudoAloneManager.TriggerReason reason) {
		pseudoAlone = workingPseudoAlone;
		pseudoAloneBackoffRemaining = backoffRemaining;
		pseudoAloneRequestingDriver = requestingDriver;
		
		// While alone, editorState returns WAITING_FOR_OTHERS or ALONE before ever reading
		// pseudoAlone, so no redraw is needed.
		if(currentlyAlone)
			return;
		
		UIUtils.runInUIAsync(() -> {
			// Forcing is required because roomsChanged otherwise returns early for a driver who is
			// in pseudo-alone with others.
			forceRefresh = true;
			roomsChanged(getRooms());
		});
	}
	
	public void connect(String uri, Editor editor) {
        if(disposed)
            return;
        
		// print the parent hierarchy of the editor component
        Container parent = editor.getComponent().getParent();
        
        while(parent != null) {
            System.out.println(parent.getClass());
            parent = parent.getParent();        
        }
	}

	/**
	 * Runs only once; cancels the pending notice task, removes the border, the label's padding
	 * panel and the settings listener.
	 */
	public void dispose() {
		if(disposed)
			return;
		disposed = true;
		
		manager.dispose();
		
		if(driverChangedTask != null) {
		    driverChangedTask.cancel();
		    driverChangedTask = null;
		}
		
		if(mainEditorsPanel != null && mainEditorsPanel.isDisplayable())
			mainEditorsPanel.setBorder(null);
		
		if(layeredPane != null && layeredPane.isDisplayable())
			layeredPane.remove(linkLabel.getParent());
		
		if(settingsListener != null)
			SettingsService.getInstance().removeSettingsListener(settingsListener);
	}


	protected abstract Room getMyRoom();
	protected abstract String getParticipantName(String participantId);
    protected abstract boolean hasOtherParticipants();
	protected abstract void codeAlone();
	protected abstract void joinOthers();
    protected abstract Room[] getRooms();
	protected abstract boolean canOthersDrive();
	protected abstract void makeDriver(String roomId, String nextDriverId);

	/**
	 * Recomputes the cached state only when something visible may have changed, then redraws
	 * asynchronously; exceptions are logged rather than thrown to the caller.
	 */
	public void roomsChanged(Room[] rooms) {
        if(disposed)
            return;

        try {
			// see if alone state changes
			Room myRoom = getMyRoom();
			// Nothing is cached until this user has a room, so later calls still see the initial
			// state.
			if(myRoom == null) // no room yet
				return;
			
			// room changed? reset pseudo-alone backoff so it can trigger immediately
			if(lastMyRoom != null) {
				// Moving to another room resets the manager's backoff so pseudo-alone can trigger
				// at once in the new room.
				if(!lastMyRoom.equals(myRoom.id)) {
					manager.resetBackoff();
				} else if (!forceRefresh && myRoom.driver().equals(participantId) && pseudoAlone && !currentlyAlone)
					return; // ignore these until we're back alone or everyone leaves
			}
			lastMyRoom = myRoom.id;
			
			// Alone means this user's room has one participant; everyBodyLeft also requires that
			// only one room exists in the session.
			boolean isAlone = myRoom.participants.length == 1;
			boolean everyBodyLeft = isAlone && rooms.length == 1;
			String nowDriving = isAlone ? null : myRoom.driver();
			
			// detect a change from noone driving to someone now driving
			boolean needsRefresh = everyBodyLeft || !isAlone && (lastDriver == null || !lastDriver.equals(nowDriving));
			if(!needsRefresh && codingWithCount != myRoom.participants.length - 1)
				needsRefresh = true;
			
			// A refresh also happens on any switch between alone and together.
			if(forceRefresh || currentlyAlone != isAlone || needsRefresh) {
				forceRefresh = false;
				currentlyAlone = isAlone;
				
				if(isAlone) {
					// find if there are rooms with most participants
					lastDriver = null;
					codingWithCount = 0;
					// Candidates are other rooms with a location, a last driver and a participant
					// list; they become follow targets while alone.
					Room[] currentRooms = Arrays.stream(Arrays.copyOf(getRooms(), getRooms().length))
							.filter(candidate -> candidate.location != null && 
													candidate.location.lastDriver != null &&
													candidate.participants != null &&
													candidate.id != myRoom.id)
							.toArray(size -> new Room[size]);
					// Sorted by participant count, largest first; a tie at the top (for example 3
					// and 3) leaves no target, while 4 and 2 picks the room with 4.
					Arrays.sort(currentRooms, new Comparator<Room>() {
						public int compare(Room o1, Room o2) {
							return Integer.compare(o2.participants.length, o1.participants.length);
						}
					});
					if(currentRooms.length == 1) {
						aloneTargetRoom = currentRooms[0];
						otherName = null;
						if(aloneTargetRoom.location != null && aloneTargetRoom.location.lastDriver != null)
							otherName = getParticipantName(aloneTargetRoom.location.lastDriver);
					} else if(currentRooms.length > 1 && currentRooms[0].participants.length > currentRooms[1].participants.length) {
						// not a tie for most
						aloneTargetRoom = currentRooms[0];
						otherName = null;
						if(aloneTargetRoom.location != null && aloneTargetRoom.location.lastDriver != null)
							otherName = getParticipantName(aloneTargetRoom.location.lastDriver);
					} else {
						// Zero candidates, or a tie for most, leaves no target, so the message
						// offers no follow link.
						aloneTargetRoom = null;
						otherName = null;
					}
				} else {
					aloneTargetRoom = null;
					
					// Recounts the others; otherName ends as the last other participant's name and
					// is dropped when there are two or more.
					if(needsRefresh) {
    					lastDriver = nowDriving;
    					codingWithCount = 0;
    					otherName = null;
    					for(String next : myRoom.participants) {
    						if(!participantId.equals(next)) {
    							codingWithCount++;
    							otherName = getParticipantName(next);
    						}
    					}
    					if(codingWithCount > 1)
    						otherName = null; // too many
					}
				}
				
				// Message and colors are built later on the UI thread, so the disposed check is
				// repeated there.
				UIUtils.runInUIAsync(() -> {
				    if(disposed)
				        return;
				    String message = messageForState();
				    EnhancerColors colors = colorsForState();
				    
				    updateVisual(colors, message);
				});
			}
		} catch(Exception e) {
            CodeTogetherCore.log(e);
		}
	}
	
	private void updateStatusMessage(final String text, EnhancerColors colors) {
        if(disposed)
            return;
	    updateVisual(colors, text);
	}
	
	/**
	 * Border width 2 marks the editors; the background is set on both the label and its padding
	 * panel so the margin matches.
	 */
	protected void updateVisual(EnhancerColors colors, String htmlText) {
		if(!showStatusLabel) {
			mainEditorsPanel.setBorder(null);
			return;			
		}
		
		mainEditorsPanel.setBorder(new LineBorder(colors.border, 2));
		
		linkLabel.setHyperlinkText(htmlText);
		linkLabel.setBackground(colors.labelBackground);
		linkLabel.getParent().setBackground(colors.labelBackground);

		linkLabel.setForeground(colors.labelForeground);
		updateLabelLocation();
	}
	
	private void updateLabelLocation() {
		// Converts the panel's bottom-right corner to layered-pane coordinates and aligns the
		// label panel's bottom-right corner with it; a 200x24 label on an 800x600 panel at (0,0)
		// lands at (600,576).
		RelativePoint relative = new RelativePoint(mainEditorsPanel, new Point(mainEditorsPanel.getWidth(), mainEditorsPanel.getHeight()));
		Point point = relative.getPoint(layeredPane);
		Dimension d = linkLabel.getParent().getPreferredSize();
		linkLabel.getParent().setBounds(point.x - d.width, point.y - d.height, d.width, d.height);
	}

	/**
	 * Order of checks matters: no one else present wins over everything, then having left the
	 * session, then driving, then pseudo-alone, with following as the fallback.
	 */
	public EditorState editorState() {
		
	    /* 
	     * we're coding alone and no one else is around
	     */
		if(!hasOtherParticipants())
			return EditorState.WAITING_FOR_OTHERS;
		
		/*
		 * we've left the session
		 */
		if(currentlyAlone)
			return EditorState.ALONE;
		
	    /* 
	     * we're the driver
	     */
		if(manager.isDriving())
			return EditorState.TOGETHER;

		/*
		 * someone else is the driver and...
		 */
        if(pseudoAlone) {
            /*
             * ...we're either requesting to drive or browsing freely
             */
            if(pseudoAloneRequestingDriver && manager.canDrive())
                return EditorState.PSEUDO_ALONE_REQUEST_DRIVER;
            else
                return EditorState.PSEUDO_ALONE_BROWSING;
        }
		
	    /* 
	     * following the driver
	     */
		
		return EditorState.TOGETHER;
	}
	
	/**
	 * Besides building the text, updates wasInPseudoAlone and the driver-changed timer, so each
	 * call can change what the next call returns.
	 */
	public String messageForState() {
		String name = null;
		if(lastDriver != null)
			name = getParticipantName(lastDriver);
		String message;
		boolean nowPseudoAlone = false;
		boolean clearDriverChanged = true;
		switch(editorState()) {
			case WAITING_FOR_OTHERS:
				message = "Waiting for others - <a>[Copy Invite URL]</a>";
				break;
			case PSEUDO_ALONE_REQUEST_DRIVER:
			case PSEUDO_ALONE_BROWSING:
				nowPseudoAlone = true;
			    String driverName = name != null ? name : "driver";
			    // The countdown shows only at 20 seconds or fewer and while the driver's
			    // non-workbench shell is not in a coding action; otherwise the idle wording is
			    // used.
			    if(pseudoAloneBackoffRemaining <= 20) {
			        if(DriverShellTracker.getNonWorkbenchShell(manager.getProject()) != DriverShellTracker.ActivityType.CodingAction) {
    			        message = "Will follow " + driverName + " in " + pseudoAloneBackoffRemaining + "s - <a>[Follow Now]</a>" +
    			        		(canGoAlone ? " <a>[Stop]</a>" : "");
    			        break;
			        }
			    }
			    message = "Will resume following " + driverName + " when idle - <a>[Follow Now]</a>" +
		        		(canGoAlone ? " <a>[Stop]</a>" : "");
				break;
			case TOGETHER:
				// This user is the driver.
				if (participantId.equals(lastDriver)) {
					if(driverChangedShowsUntil >= 0 && System.currentTimeMillis() <= driverChangedShowsUntil) {
						// keep showing the driver change notice until it expires
						message = "Driver changed; you are now driving";
						clearDriverChanged = false;
					} else if(wasInPseudoAlone) {
						// show once
						driverChangedShowsUntil = System.currentTimeMillis() + 4900L;
						message = "Driver changed; you are now driving";
						clearDriverChanged = false;
						
						driverChangedTask = new DeferredTask() {
							@Override
							protected void run() {
								driverChangedTask = null;
								if(!disposed)
									UIUtils.runInUIAsync(() -> updateStatusMessage(messageForState(), colorsForState()));
							}
						};
						driverChangedTask.schedule(5000L);
					} else if(codingWithCount == 1) {
					    // Offers the handoff link only when others are allowed to drive.
					    if(canOthersDrive())
					        message = "You are driving - <a>[Follow " + otherName + "]</a>";
					    else
					        message = "You are driving with " + otherName;
				    }
					else {
					    if(canOthersDrive())
					        message = "You are driving with " + codingWithCount + " others - <a>[Change Driver]</a>";
					    else
					        message = "You are driving with " + codingWithCount + " others";
					}
					break;
				}
				
				// When following, codingWithCount includes the driver, so a count of 3 reads "with
				// 2 others".
				if(name == null)
					message = "No one is actively driving";
				else if(codingWithCount >= 2)
					message = "You are following " + name + " with " + (codingWithCount - 1) + " other" + (codingWithCount > 2 ? "s" : "") +
							(canGoAlone ? " - <a>[Stop]</a>" : "");
				else
					message = "You are following " + name +
							(canGoAlone ? " - <a>[Stop]</a>" : "");
				break;
			case ALONE:
				// A follow link is offered only when a single largest room was found and its last
				// driver's name is known.
				if(aloneTargetRoom == null || otherName == null)
					message = "You are editing alone";
				else
					message = "You are editing alone - <a>[Follow " + otherName + "]</a>";
				break;
			default:
				// Every EditorState value is handled above, so this branch is not reached.
				throw new RuntimeException();
		}
		
		// Any state other than the active notice cancels the pending notice task and its deadline.
		if(clearDriverChanged) {
			driverChangedShowsUntil = -1;
			if(driverChangedTask != null) {
			    driverChangedTask.cancel();
			    driverChangedTask = null;
			}
		}
		wasInPseudoAlone = nowPseudoAlone;
		return message;
	}

	/**
	 * ALONE falls to the default branch; driving uses the status color for both border and
	 * background.
	 */
	public EnhancerColors colorsForState() {
		EnhancerColors colors = new EnhancerColors();
		switch(editorState()) {
		case WAITING_FOR_OTHERS:
			colors.border = waitingBorderColor;
			colors.labelBackground = waitingLabelBackground;
			colors.labelForeground = labelForeground;
			break;
		case PSEUDO_ALONE_REQUEST_DRIVER:
		case PSEUDO_ALONE_BROWSING:
			colors.border = pseudoAloneBorderColor;
			colors.labelBackground = pseudoAloneLabelBackground;
			colors.labelForeground = labelForeground;
			break;
		case TOGETHER:
			if (participantId.equals(lastDriver)) {
				colors.border = statusMessageLabelBackground;
				colors.labelBackground = statusMessageLabelBackground;
				colors.labelForeground = labelForeground;
				break;
			}
			colors.border = waitingBorderColor;
			colors.labelBackground = waitingLabelBackground;
			colors.labelForeground = labelForeground;
			break;
		default:
			// alone
			colors.border = aloneBorderColor;
			colors.labelBackground = aloneLabelBackground;
			colors.labelForeground = labelForeground;
			break;
		}
		return colors;
	}
	/**
	 * The state is recomputed at click time, so a click is interpreted by the current state, not
	 * the one that drew the link.
	 */
	protected void linkClicked(String text) {
		switch(editorState()) {
			case PSEUDO_ALONE_BROWSING:
			case PSEUDO_ALONE_REQUEST_DRIVER:
				// Both pseudo-alone states share the same two links, Stop and Follow Now.
				if(text.contains("Stop"))
					codeAlone();
				else
					manager.rejoinOthers();
				break;
			case WAITING_FOR_OTHERS:
				// Copies the invite through the registered action, briefly shows a confirmation on
				// the status background, then after SHOW_MESSAGE_TIMEOUT redraws the message for
				// the current state.
				executeAction("com.privavik.codetogether.ui.action.InviteUserAction");
				EnhancerColors colors = colorsForState();

				colors.labelBackground = statusMessageLabelBackground;
				updateStatusMessage("\u2713 URL copied to clipboard", colors);

				// set to go back to the previous value after the timer runs out
				TimerTask delayedRefreshTask = new TimerTask() {
					@Override
					public void run() {
						UIUtils.runInUIAsync(() -> updateStatusMessage(messageForState(), colorsForState()));
					}
				};
				Timer t = new Timer();

				t.schedule(delayedRefreshTask, SHOW_MESSAGE_TIMEOUT);
				break;

			case TOGETHER:
				if(text.contains("Stop"))
					codeAlone();
				else {
				    // toDrive ends as the last other participant; candidates hold "name:id"
				    // entries, sorted by name and skipping participants without a name.
				    String toDrive = null;
				    Set<String> candidates = new TreeSet<>();
				    Room myRoom = getMyRoom();
				    for(String next : myRoom.participants) {
				        if(!participantId.equals(next)) {
				            toDrive = next;
				            String name = getParticipantName(next);
				            if(name != null)
				                candidates.add(name + ":" + next);
				        }
				    }
				    // With exactly one named candidate the handoff is immediate; otherwise the
				    // user picks from a dialog.
				    if(candidates.size() == 1) {
                        lastDriver = toDrive;
                        makeDriver(myRoom.id, toDrive);
                        manager.releasedDriver(toDrive);
				    } else {
				        
				        // The dialog is non-modal, so the OK result is captured in dispose before
				        // super.dispose and delivered through this future.
				        CompletableFuture<Boolean> onCloseFuture = new CompletableFuture<>();
				        SelectFromListDialog dialog = new SelectFromListDialog(
				                manager.getProject(), 
				                candidates.toArray(), 
				                element -> {
                                    String part = (String) element;
                                    // Splitting at the last colon shows only the name, even if the
                                    // name itself contains a colon.
                                    return part.substring(0, part.lastIndexOf(':'));
				                }, 
				                "Choose Next Driver", 
				                ListSelectionModel.SINGLE_SELECTION) {
				            protected void dispose() {
				                boolean ok = isOK();
				                super.dispose();
				                onCloseFuture.complete(ok);
				            };
				        };
				        dialog.setModal(false);
				        dialog.setSize(400, 300);
				        dialog.show();
				        onCloseFuture.thenAccept((ok) -> {
				            if(ok) {
        				        Object[] result = dialog.getSelection();
        				        if(result != null && result.length > 0) {
        				            String selected = (String) result[0];
        				            String id = selected.substring(selected.lastIndexOf(':') + 1);
                                    // lastDriver is set before makeDriver so the next redraw
                                    // already shows the new driver, ahead of any room update.
                                    lastDriver = id;
                                    makeDriver(myRoom.id, id);
                                    manager.releasedDriver(id);
        				        }
				            }
				        });
				    }
				}
				break;
			case ALONE:
			    // A click while alone has one action, rejoining the others, whatever the link
			    // text.
			    joinOthers();
				break;
		}
	}
	
	/**
	 * The focused data context arrives asynchronously, and the action runs inside that callback.
	 */
	protected void executeAction(String actionId) {
		DataManager.getInstance().getDataContextFromFocusAsync()
				.then(context -> {
					AnActionEvent event = new AnActionEvent(null, context, "unknown",
							new Presentation(), ActionManager.getInstance(), 0);
					ActionManager.getInstance().getAction(actionId).actionPerformed(event);
					return context;
				});
	}

    /**
     * The returned color resolves its key through UIManager on each use, falling back to a
     * light/dark pair when the theme lacks the key.
     */
    public static JBColor namedColor(String name, int r, int g, int b, int rd, int gd, int bd) {
		return new JBColor(() -> {
			Color color = ObjectUtils.notNull(UIManager.getColor(name), () -> new JBColor(new Color(r, g, b), new Color(rd, gd, bd)));
			// remember the fallback so later lookups resolve the same color
			if(UIManager.get(name) == null)
				UIManager.put(name, color);
			return color;
		}); 
	}
}
