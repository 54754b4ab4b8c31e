/*
 * Runs a callback once after a delay on a java.util.Timer, by default one timer shared by every
 * instance. schedule cancels any pending run before queuing a new one. The canceled flag, read
 * under lock inside the timer task, stops a run the timer has already picked up. overrideTimer
 * must be called before schedule for its timer to be used for that run.
 */
package com.privavik.codetogether.util;

import com.privavik.codetogether.CodeTogetherCore;

import java.util.Timer;
import java.util.TimerTask;

public abstract class DeferredTask {
	private static final Timer sharedTimer = new Timer();

	private Timer timer;
	private final Object lock = new Object();
	private TimerTask currentTask;
	private boolean canceled = false;
	
	protected abstract void run();
	
	public static void schedule(Runnable run, long delayMS) {
		new DeferredTask() {
			@Override
			protected void run() {
				run.run();
			}
		}.schedule(delayMS);
	}
	
	public void overrideTimer(Timer timer) {
		this.timer = timer;
	}

	/**
	 * Ends the thread of a timer given through overrideTimer; the shared timer is left running.
	 */
	public void cancelTimer() {
		if (timer != null && timer != sharedTimer) {
			timer.cancel();
		}
	}
	
	public void schedule(long delay) {
		synchronized (lock) {
			cancel();
			canceled = false;
			if (timer == null) {
				timer = sharedTimer;
			}
			currentTask = new TimerTask() {
				@Override
				public void run() {
					try {
						synchronized (lock) {
							if (canceled) {
								return;
							}
						}
						DeferredTask.this.run();
					} catch (Throwable t) {
						// Catching every Throwable keeps the timer thread alive, since a
						// java.util.Timer whose task throws stops running all its other tasks.
						CodeTogetherCore.log("An unexpected error occurred during DeferredTask", t);
					}
				}				
			};
			timer.schedule(currentTask, delay);
		}
	}
	
	public boolean isCanceled() {
		return canceled;
	}
	
	public void cancel() {
		canceled = true;
		try {
			synchronized (lock) {
				if (currentTask != null) {
					currentTask.cancel();
					currentTask = null;
				}
			}
		} catch (Throwable e) {
			// ignore
		}
	}
}
