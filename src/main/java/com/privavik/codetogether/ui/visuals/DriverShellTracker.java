package com.privavik.codetogether.ui.visuals;

import com.privavik.codetogether.util.DeferredTask;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.WindowManager;

import java.awt.Component;
import java.awt.Window;

import javax.swing.FocusManager;

import sun.awt.SunToolkit;

/** Periodically emits still-active notifications while the user works in a lookup or another window */
public abstract class DriverShellTracker extends DeferredTask {
	private static final int CHECK_INTERVAL = 2000; 
	private static final int NOTIFY_INTERVAL = 5000;
	private static final int NOTIFY_GRACE = 1000;
	private final Project project;

	public enum ActivityType { None, CodingAction, OtherShell } 
	
	public DriverShellTracker(Project project) {
		this.project = project;
	}

	@Override
	protected void run() {
		if (project.isDisposed())
			return;
		
		ActivityType type = getNonWorkbenchShell(project);
		if (type != ActivityType.None) {
			// The timeout given is one grace second longer than the re-check interval, so each
			// notice is still valid when the next one arrives (6000 ms against 5000 ms).
			emitStillActive(NOTIFY_INTERVAL + NOTIFY_GRACE, type == ActivityType.CodingAction);
			schedule(NOTIFY_INTERVAL);			
		} else {
			// Checks every 2 seconds while nothing is happening and every 5 seconds while activity
			// continues.
			schedule(CHECK_INTERVAL);
		}
	}
	
	/**
	 * Returns the kind of activity happening outside the project's IDE window
	 */
	public static ActivityType getNonWorkbenchShell(final Project project) {
		// if no project or project disposed, return None
		if (project == null || project.isDisposed())
			return ActivityType.None;

		// if there's an IntelliJ lookup active we're absolutely performing a
		// coding action
		if (LookupManager.getInstance(project).getActiveLookup() != null)
			return ActivityType.CodingAction;
		
		// get the IDE window for the passed project and its containing one
		IdeFrame ideFrame = WindowManager.getInstance().getIdeFrame(project);
		// A project without a frame, or a frame without a containing window, reports None rather
		// than OtherShell.
		if (ideFrame == null)
			return ActivityType.None;
		
		// make sure we can scale up to the containing window
		Window ideWindow = SunToolkit.getContainingWindow(ideFrame
				.getComponent());
		if (ideWindow == null)
			return ActivityType.None;
		
		// get the focus owner if there is one
		Component focusOwner = FocusManager.getCurrentManager().getFocusOwner();
		// When nothing has focus, or the focus owner is in no window, the result is None.
		if (focusOwner != null) {
			// make sure we can scale up to the containing one
			Window focusedWindow = SunToolkit.getContainingWindow(focusOwner);
			// if we have something and it is not the one we are tracking,
			// then report another shell
			if (focusedWindow != null) {
				if (!focusedWindow.equals(ideWindow))
					return ActivityType.OtherShell;
			}
		}
		
		return ActivityType.None;
	}
	

	/** Override and use whatever mechanism you want to notify. */
	public abstract void emitStillActive(int timeout, boolean codingAction);
	
	/**
	 * The first check runs after CHECK_INTERVAL, not immediately.
	 */
	public void start() {
		schedule(CHECK_INTERVAL);
	}
	
	public void stop() {
		cancel();
	}
}
