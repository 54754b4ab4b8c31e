package com.privavik.codetogether.ui.visuals;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.Room;
import com.privavik.codetogether.apis.structs.RoomLocation;
import com.privavik.codetogether.comms.RpcWorkerPool;
import com.intellij.openapi.project.Project;

import java.util.Timer;
import java.util.TimerTask;

/** Based on room events, determines whether the person is pseudo-driving or pseudo-alone. */
public abstract class PseudoAloneManager {
	/**
	 * Backoff times are counted in one-second ticks of DelayedRoomChangeProcessor.
	 */
	private static final int MAX_BACKOFF_TIME = 30;
	private static final int DEFAULT_BACKOFF_TIME = 10;
	private static final int DELAY_TO_DETECT_PSEUDO_ALONE = 1000;
	private static final int BECOME_DRIVER_TIMEOUT = 1000;
	
	/*
	 * Fires every second while decrementing the backoffRemaining counter;
	 * once it hits zero we rejoin the others.
	 */
	private final class DelayedRoomChangeProcessor extends TimerTask {
		@Override
		public void run() {
			if (disposed)
				return;
			
			try {
				synchronized (PseudoAloneManager.this) {
					// Each tick removes one second; at zero the client rejoins the others,
					// otherwise it schedules the next one-second tick.
					--backoffRemaining;
					
					if (backoffRemaining <= 0) {
						// bounce back to the other room - both at the transport layer and the synthetic layer
						rejoinOthers();
					} else {
						// One second without a reply after our last emit means the request to
						// drive is treated as failed.
						if (!failedToBecomeDriver && lastEmitFromMe + BECOME_DRIVER_TIMEOUT < System.currentTimeMillis()) {
							// idling for awhile after our become driver request means it failed
							failedToBecomeDriver = true;
						}
						
						backoffRecentlyEmittedSelection = new DelayedRoomChangeProcessor();
						timer.schedule(backoffRecentlyEmittedSelection, 1000);
						
						// counter moved to next level - refresh counter
						if (workingPseudoAlone && !driving)
							emitPseudoAloneStatus(TriggerReason.TIMER_UPDATE);
					}
				}
			} catch (Throwable t) {
				CodeTogetherCore.log(t);
			}
		}
	}
	
	/*
	 * Kicks in if we haven't seen any evidence of someone else driving 
	 */
	private final class DelayedPseudoAloneDetector extends TimerTask {

		@Override
		public void run() {
			if (disposed)
				return;
			
			try {
				detectedPseudoAlone();
			} catch (Throwable t) {
				CodeTogetherCore.log(t);
			}
		}
	}

	public abstract void roomLocationChanged(Room room);
	
	public abstract void isActiveChanged(boolean active, boolean driving);
	
	public enum TriggerReason { 
		/** Pseudo-alone state was detected */
		DETECTED_PSEUDO, 
		
		/** Bouncing back from the other party */
		BOUNCE_BACK, 
		
		/** The current client is driving now */
		NOW_DRIVER, 
		
		/** Time passed */
		TIMER_UPDATE 
	};
	
	/**
	 * A single shared Timer thread runs the ticks for every instance, so a task must not block it.
	 */
	static Timer timer = new Timer();
	private final Project project;  // simple tracking against which project this room was purported to be created for
	private TimerTask backoffRecentlyEmittedSelection;// non-null while a backoff countdown is running
	private Room backoffTriggerOnSelectionIdle;  // if we've seen a room change, we keep track of it here.
	private long backoffTimerStarted;  // time in millis we started displaying our current "X" seconds to be still
	private int backoffRemaining = 0;
	private TimerTask delayedPseudoAloneDetector;  // timer to detect pseudo alone (may be null)
	private boolean workingPseudoAlone = false;  // is true if we think our partner has disappeared
	long lastEventFromOtherDriver = -1;
	long lastEmitFromMe;
	long workingPseudoAloneAt;
	private AbstractEditorEnhancerManager editorEnhancer;
	private String lastMyRoom;
	private boolean backoffRequestingDriver;
	boolean failedToBecomeDriver = false;
	private boolean driving;
	private final boolean canDrive;
	private boolean disposed;
	
	protected PseudoAloneManager(boolean initialDriver, boolean canDrive, Project project) {
		this.driving = initialDriver;
		this.canDrive = canDrive;
		this.project = project;

		// Called from the constructor, so subclass overrides run before subclass fields are
		// initialised.
		isActiveChanged(driving, initialDriver);
	}
	
	/** Called in the event we should be trying to communicate with someone else. */
	public void emittingSelection(boolean blockSelection) {
		// when this comes back as true we know we can't send the selection change,
		// so we need to do all the mgmt on it directly
		if (blockSelection) {
			emittingEvents(true);						
			backoffRemaining = MAX_BACKOFF_TIME;	
			// Pushes the start time back by at least 30 seconds so the next emittingEvents call
			// computes the maximum backoff.
			backoffTimerStarted = Math.min(backoffTimerStarted, System.currentTimeMillis() - MAX_BACKOFF_TIME * 1000);
			if (!driving)
				emitPseudoAloneStatus(TriggerReason.TIMER_UPDATE);
		}		
	}
	
	public synchronized void emittingEvents(boolean requestDriver) {
		if (disposed)
			return;
		
		lastEmitFromMe = System.currentTimeMillis();
		
		// if we're not even permitted to drive we can't play this game
		if (requestDriver && !canDrive)
			requestDriver = false;

		// this invalidates any pending room to fire
		backoffTriggerOnSelectionIdle = null;	
		
		// two ways to set the timeout state resulting in a switch to working pseudo alone mode
		// either the timer runs out (backoffRemaining <= 0) or we don't receive anything back from our request for driving
		int wasRemaining = backoffRemaining;	
		// Remembers and clears the failure flag so the counter is shown again once the user
		// resumes emitting.
		boolean forceUpdate = failedToBecomeDriver;
		failedToBecomeDriver = false;	
		if (backoffRecentlyEmittedSelection == null) {
			backoffTimerStarted = System.currentTimeMillis();
			backoffRemaining = DEFAULT_BACKOFF_TIME;
			backoffRequestingDriver = requestDriver;
		} else {
			// Backoff grows with time spent emitting: 10 s at first, then 10 plus the seconds
			// elapsed, capped at 30. After 7 s it gives 17.
			int timeSince = (int)((System.currentTimeMillis() - backoffTimerStarted) / 1000L);
			backoffRemaining = Math.min(MAX_BACKOFF_TIME, DEFAULT_BACKOFF_TIME + timeSince);
			// The old countdown is cancelled before a new one is scheduled, so only one tick chain
			// is ever pending.
			backoffRecentlyEmittedSelection.cancel();
			
			if (!backoffRequestingDriver && requestDriver) {
				backoffRequestingDriver = requestDriver;
				forceUpdate = true;
			}
		}
		
		backoffRecentlyEmittedSelection = new DelayedRoomChangeProcessor();
		timer.schedule(backoffRecentlyEmittedSelection, 1000);
		
		// if already known to be missing partner there's nothing more to do
		if (!workingPseudoAlone) {
			if (!canDrive) {
				// Clients that cannot drive, that are not asking to drive, or that heard from the
				// other driver within 3 seconds go pseudo-alone at once. Otherwise there is a
				// one-second wait for the request to drive to succeed.
				detectedPseudoAlone();				
			} else if (!backoffRequestingDriver) {
				// if we are no longer requesting drive, assume both partners are just watching and don't run the delayed detector
				detectedPseudoAlone();
			} else if (System.currentTimeMillis() < lastEventFromOtherDriver + 3000) {
				// we just got an event seconds ago from the other driver
				detectedPseudoAlone();				
			} else {			
				schedulePseudoAloneDetector();
			}
		} else {
			// already working pseudo alone, just notify the counter update
			if (!driving && (wasRemaining != backoffRemaining || forceUpdate))
				emitPseudoAloneStatus(TriggerReason.TIMER_UPDATE);
		}
	}
	
	public synchronized void detectedPseudoAlone() {
		workingPseudoAloneAt = System.currentTimeMillis();
		workingPseudoAlone = true;
		if (!driving)
			isActiveChanged(true, false);
		emitPseudoAloneStatus(TriggerReason.DETECTED_PSEUDO);
		
		if (delayedPseudoAloneDetector != null) {
			delayedPseudoAloneDetector.cancel();
			delayedPseudoAloneDetector = null;
		}
	}
	
	protected void emitPseudoAloneStatus(TriggerReason reason) {
		if (editorEnhancer != null)
			editorEnhancer.onPseudoAloneChange(workingPseudoAlone, backoffRemaining, backoffRequestingDriver, reason);
	}
	
	public synchronized void receivedRoomChangeFromMe(Room room) {
		if (disposed)
			return;
		
		if (!canDrive)
			return;
		
		// Records our room so that a later event naming a different room is recognised as a bounce
		// from another participant.
		lastMyRoom = room.id;
		boolean shouldEmit = workingPseudoAlone;
		backoffRequestingDriver = false;
		
		if (!driving) {
			driving = true;
			shouldEmit = true;
			isActiveChanged(true, true);
		}
		
		workingPseudoAlone = false;
		
		if (delayedPseudoAloneDetector != null) {
			delayedPseudoAloneDetector.cancel();
			delayedPseudoAloneDetector = null;
		}
		
		if (shouldEmit)
			emitPseudoAloneStatus(TriggerReason.NOW_DRIVER);
	}
	
	public synchronized boolean shouldIgnoreRoomChangeFromAnother(Room room) {
		if (disposed)
			return true;
		
		// An event for a different room than the last one seen resets every state and returns
		// false, meaning the event should be applied.
		if (lastMyRoom != null && !lastMyRoom.equals(room.id)) {
			/*
			 * This is an event from someone else and it's an unexpected room change,
			 * likely fired with the intent of bouncing us back.  Turn off all features
			 * and go back to standalone.
			 */
			resetBackoff();
			workingPseudoAlone = false;
			editorEnhancer.forceRefresh = true;
			lastMyRoom = room.id;
			lastEventFromOtherDriver = System.currentTimeMillis();
			lastEmitFromMe = 0;
			failedToBecomeDriver = false;
			
	        // kick off the transition immediately
	    	driving = false;
						
			// any pseudo detector is no longer valid
			if (delayedPseudoAloneDetector != null) {
				delayedPseudoAloneDetector.cancel();
				delayedPseudoAloneDetector = null;
			}
			
			isActiveChanged(false, false);
			
			emitPseudoAloneStatus(TriggerReason.BOUNCE_BACK);
			
			return false;
		}
		
		// if receiving any event from the other party then we are safe to assume that for
		// the time being they're driving
		if (driving) {
			// turn off driving - note this is also called from inside a synchronized block...
			driving = false;
			// going from running active state to standby
			if (backoffRecentlyEmittedSelection != null)
				isActiveChanged(true, false);
		}
		
		lastMyRoom = room.id;
		lastEventFromOtherDriver = System.currentTimeMillis();
		// While a backoff is running, the other party's room is stored to be applied later and the
		// event is ignored (true). With no backoff, it is applied at once.
		if (backoffRecentlyEmittedSelection != null) {
			backoffTriggerOnSelectionIdle = room;
			
			// if not pseudo-alone already
			if (!workingPseudoAlone) {
				detectedPseudoAlone();
			} else {
				if (!failedToBecomeDriver && lastEmitFromMe + BECOME_DRIVER_TIMEOUT < System.currentTimeMillis()) {
					failedToBecomeDriver = true;
					emitPseudoAloneStatus(TriggerReason.TIMER_UPDATE);
				}
			}
			
			return true;
		} 
		
		return false;
	}
	
	private synchronized void schedulePseudoAloneDetector() {
		if (delayedPseudoAloneDetector != null)
			delayedPseudoAloneDetector.cancel();
		delayedPseudoAloneDetector = new DelayedPseudoAloneDetector();
		timer.schedule(delayedPseudoAloneDetector, DELAY_TO_DETECT_PSEUDO_ALONE);
	}
	
	public void setEditorEnhancer(AbstractEditorEnhancerManager editorEnhancer) {
		this.editorEnhancer = editorEnhancer;
	}
	
	public synchronized void resetBackoff() {
		if (backoffRecentlyEmittedSelection != null)
			backoffRecentlyEmittedSelection.cancel();
		backoffRecentlyEmittedSelection = null;
		backoffTriggerOnSelectionIdle = null;	
		backoffRemaining = 0;
		backoffRequestingDriver = false;
	}
	
	/** User has elected to end their pseudo-alone experience, reset to a default state. */
	public void rejoinOthers() {
		if (disposed)
			return;
		
		if (backoffRecentlyEmittedSelection != null) {
			backoffRecentlyEmittedSelection.cancel();
			backoffRecentlyEmittedSelection = null;
			backoffRemaining = 0;    // drop the remaining backoff immediately
		}
		
		// A stored room from another participant wins. Failing that, the client's own room is
		// re-sent, but only when it was pseudo-alone.
		Room toFire = backoffTriggerOnSelectionIdle;
		backoffRecentlyEmittedSelection = null;
		backoffRequestingDriver = false;
		if (workingPseudoAlone) {
			workingPseudoAlone = false;
			if (toFire == null && editorEnhancer != null)				
				toFire = editorEnhancer.getMyRoom();
			emitPseudoAloneStatus(TriggerReason.BOUNCE_BACK);
			isActiveChanged(false, false);
		} else {
			toFire = null;   // no need to schedule event from us if nothing pending
		}
		
		// squirt this on an expendable task thread - if it's behind a remote procedure call can block
		if (toFire != null) {
			Room fRoom = toFire;
			// Runs on the RPC worker pool because roomLocationChanged may block on a remote call.
			RpcWorkerPool.getInstance().add(() -> roomLocationChanged(fRoom));
			
			if (editorEnhancer != null)
				editorEnhancer.forceRefresh = true;
		}
	}
	
	/** Call when the project is being decommissioned and no longer counters should be fired. */
	public void dispose() {
		disposed = true;
		if (delayedPseudoAloneDetector != null) {
			delayedPseudoAloneDetector.cancel();
			delayedPseudoAloneDetector = null;
		}
		
		if (backoffRecentlyEmittedSelection != null) {
			backoffRecentlyEmittedSelection.cancel();
			backoffRecentlyEmittedSelection = null;
		}		
	}
	
	public boolean canDrive() {
		return canDrive;
	}
	
	public boolean isDriving() {
		return driving;
	}
	
	public Project getProject() {
		return project;
	}
	
	public void releasedDriver(String newDriver) {
		driving = false;
		resetBackoff();
		workingPseudoAlone = false;
		failedToBecomeDriver = false;

		// The location is copied before lastDriver is changed, so the shared room object held by
		// the enhancer is left unchanged.
		Room toFire = editorEnhancer.getMyRoom();
		if (toFire.location != null) {
			toFire.location = RoomLocation.copy(toFire.location);
			toFire.location.lastDriver = newDriver;
		}
		
		isActiveChanged(false, false);
		
		emitPseudoAloneStatus(TriggerReason.BOUNCE_BACK);
		
		Room fRoom = toFire;		
		RpcWorkerPool.getInstance().add(() -> roomLocationChanged(fRoom));
		
		editorEnhancer.forceRefresh = true;
		
		lastEventFromOtherDriver = System.currentTimeMillis();
	}

	public boolean isPseudoAlone() {
		return workingPseudoAlone;
	}
}
