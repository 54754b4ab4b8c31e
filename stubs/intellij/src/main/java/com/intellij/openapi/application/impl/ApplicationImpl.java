// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.application.impl;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ex.ApplicationEx;
import com.intellij.openapi.components.impl.ServiceContainer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.messages.MessageBus;
import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.SwingUtilities;

/**
 * The stand-in application: an application-level message bus and service container, the Swing
 * event thread for invokeLater/invokeAndWait, and a pool of daemon threads. Read and write actions
 * run in place; a per-thread counter records that the thread is inside one, so
 * assertWriteAccessAllowed can check it.
 */
public class ApplicationImpl implements ApplicationEx {
	private static final Logger LOG = Logger.getLogger(ApplicationImpl.class.getName());

	/** Service implementations by service class name, registered by the launcher from plugin.xml. */
	private static final Map<String, Class<?>> SERVICE_IMPLEMENTATIONS = new ConcurrentHashMap<>();

	private static final ThreadLocal<int[]> READ_DEPTH = ThreadLocal.withInitial(() -> new int[1]);
	private static final ThreadLocal<int[]> WRITE_DEPTH = ThreadLocal.withInitial(() -> new int[1]);

	private final MessageBus messageBus = new MessageBus();
	private final ServiceContainer services = new ServiceContainer(this, ApplicationImpl.class, SERVICE_IMPLEMENTATIONS);
	private final ExecutorService pool;
	private volatile boolean disposed;

	public ApplicationImpl() {
		AtomicInteger count = new AtomicInteger();
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "ApplicationImpl pooled thread " + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
	}

	/** Registers the implementation of an application service (e.g. from plugin.xml's applicationService). */
	public static void registerServiceImplementation(Class<?> serviceClass, Class<?> implementationClass) {
		SERVICE_IMPLEMENTATIONS.put(serviceClass.getName(), implementationClass);
	}

	/** Makes the given object the application service of that class. */
	public <T> void registerServiceInstance(Class<T> serviceClass, T instance) {
		services.registerInstance(serviceClass, instance);
	}

	@Override
	public <T> T getService(Class<T> serviceClass) {
		return services.getService(serviceClass);
	}

	@Override
	public <T> T getComponent(Class<T> componentClass) {
		return services.getService(componentClass);
	}

	@Override
	public MessageBus getMessageBus() {
		return messageBus;
	}

	@Override
	public boolean isDisposed() {
		return disposed;
	}

	@Override
	public void invokeLater(Runnable runnable) {
		SwingUtilities.invokeLater(runnable);
	}

	@Override
	public void invokeLater(Runnable runnable, ModalityState state) {
		SwingUtilities.invokeLater(runnable);
	}

	/** Runs on the Swing event thread and waits; a failure of the runnable is rethrown here. */
	@Override
	public void invokeAndWait(Runnable runnable) {
		if (EventQueue.isDispatchThread()) {
			runnable.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(runnable);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException(cause);
		}
	}

	@Override
	public void invokeAndWait(Runnable runnable, ModalityState state) {
		invokeAndWait(runnable);
	}

	@Override
	public Future<?> executeOnPooledThread(Runnable action) {
		return pool.submit(() -> {
			try {
				action.run();
			} catch (RuntimeException | Error e) {
				LOG.log(Level.WARNING, "Pooled task failed", e);
				throw e;
			}
		});
	}

	@Override
	public <T> Future<T> executeOnPooledThread(Callable<T> action) {
		return pool.submit(action);
	}

	@Override
	public void runReadAction(Runnable action) {
		inReadAction(() -> {
			action.run();
			return null;
		});
	}

	@Override
	public <T> T runReadAction(Computable<T> computation) {
		return inReadAction(computation::compute);
	}

	@Override
	public void runWriteAction(Runnable action) {
		inWriteAction(() -> {
			action.run();
			return null;
		});
	}

	@Override
	public <T> T runWriteAction(Computable<T> computation) {
		return inWriteAction(computation::compute);
	}

	public static <T, E extends Throwable> T inReadAction(ThrowableComputable<T, E> action) throws E {
		int[] depth = READ_DEPTH.get();
		depth[0]++;
		try {
			return action.compute();
		} finally {
			depth[0]--;
		}
	}

	/**
	 * Any thread may enter and no lock is taken, while the platform allows write actions on the
	 * event thread only.
	 */
	public static <T, E extends Throwable> T inWriteAction(ThrowableComputable<T, E> action) throws E {
		int[] depth = WRITE_DEPTH.get();
		depth[0]++;
		try {
			return action.compute();
		} finally {
			depth[0]--;
		}
	}

	@Override
	public boolean isDispatchThread() {
		return EventQueue.isDispatchThread();
	}

	/** Inside a read or write action, or on the Swing event thread. */
	@Override
	public boolean isReadAccessAllowed() {
		return READ_DEPTH.get()[0] > 0 || WRITE_DEPTH.get()[0] > 0 || EventQueue.isDispatchThread();
	}

	@Override
	public boolean isWriteAccessAllowed() {
		return WRITE_DEPTH.get()[0] > 0;
	}

	@Override
	public void assertWriteAccessAllowed() {
		if (!isWriteAccessAllowed()) {
			throw new IllegalStateException("Write access is allowed inside a write action only");
		}
	}

	@Override
	public void restart() {
		LOG.info("Restart requested: the stand-in exits; start it again to restart");
		exit();
	}

	@Override
	public void exit() {
		for (Project project : ProjectManager.getInstance().getOpenProjects()) {
			ProjectManager.getInstance().closeProject(project);
		}
		dispose();
		System.exit(0);
	}

	/** Disposes the application services and the message bus and stops the pool. */
	@Override
	public void dispose() {
		if (disposed) {
			return;
		}
		disposed = true;
		services.dispose();
		messageBus.dispose();
		pool.shutdown();
	}
}
