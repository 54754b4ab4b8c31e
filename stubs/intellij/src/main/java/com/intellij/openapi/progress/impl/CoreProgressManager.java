// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.progress.impl;

import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.SwingUtilities;

/**
 * Runs each task or process on a pooled daemon thread with an EmptyProgressIndicator, which is
 * the calling thread's indicator while it runs. Backgroundable tasks do not make the caller wait;
 * Modal tasks and runProcessWithProgressSynchronously do, and when the caller is the Swing event
 * thread the events keep being handled meanwhile (so the work may use invokeAndWait). Nothing is
 * shown on screen.
 */
public class CoreProgressManager extends ProgressManager {
	private static final ThreadLocal<ProgressIndicator> CURRENT = new ThreadLocal<>();

	private final ExecutorService pool;

	public CoreProgressManager() {
		AtomicInteger count = new AtomicInteger();
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "Progress thread " + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
	}

	@Override
	public ProgressIndicator getProgressIndicator() {
		return CURRENT.get();
	}

	@Override
	public void run(Task task) {
		ProgressIndicator indicator = new EmptyProgressIndicator();
		CompletableFuture<Throwable> done = submit(() -> task.run(indicator), indicator);
		done.thenAccept(error -> SwingUtilities.invokeLater(() -> {
			try {
				if (error instanceof ProcessCanceledException || (error == null && indicator.isCanceled())) {
					task.onCancel();
				} else if (error != null) {
					task.onThrowable(error);
				} else {
					task.onSuccess();
				}
			} finally {
				task.onFinished();
			}
		}));
		if (task instanceof Task.Modal) {
			waitFor(done);
		}
	}

	@Override
	public boolean runProcessWithProgressSynchronously(Runnable process, String title, boolean canBeCanceled,
			Project project) {
		ProgressIndicator indicator = new EmptyProgressIndicator();
		Throwable error = waitFor(submit(process, indicator));
		if (error instanceof ProcessCanceledException || indicator.isCanceled()) {
			return false;
		}
		if (error instanceof RuntimeException) {
			throw (RuntimeException) error;
		}
		if (error instanceof Error) {
			throw (Error) error;
		}
		return true;
	}

	/** Runs the work on the pool; the future completes with the work's failure, or null. */
	private CompletableFuture<Throwable> submit(Runnable work, ProgressIndicator indicator) {
		CompletableFuture<Throwable> done = new CompletableFuture<>();
		pool.execute(() -> {
			CURRENT.set(indicator);
			indicator.start();
			try {
				work.run();
				done.complete(null);
			} catch (Throwable t) {
				done.complete(t);
			} finally {
				indicator.stop();
				CURRENT.remove();
			}
		});
		return done;
	}

	private static Throwable waitFor(CompletableFuture<Throwable> done) {
		if (EventQueue.isDispatchThread()) {
			SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
			done.whenComplete((r, e) -> loop.exit());
			if (!done.isDone()) {
				loop.enter();
			}
		}
		try {
			return done.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return e;
		} catch (ExecutionException e) {
			return e.getCause();
		}
	}
}
