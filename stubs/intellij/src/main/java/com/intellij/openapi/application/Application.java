// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * The running host. Read and write actions run in place on the calling thread (no lock is taken;
 * the thread only records that it is inside one); invokeLater/invokeAndWait use the Swing event
 * thread; executeOnPooledThread uses a pool of daemon threads.
 */
public interface Application extends ComponentManager {
	void invokeLater(Runnable runnable);

	void invokeLater(Runnable runnable, ModalityState state);

	void invokeAndWait(Runnable runnable);

	void invokeAndWait(Runnable runnable, ModalityState state);

	Future<?> executeOnPooledThread(Runnable action);

	<T> Future<T> executeOnPooledThread(Callable<T> action);

	void runReadAction(Runnable action);

	<T> T runReadAction(Computable<T> computation);

	void runWriteAction(Runnable action);

	<T> T runWriteAction(Computable<T> computation);

	boolean isDispatchThread();

	boolean isReadAccessAllowed();

	boolean isWriteAccessAllowed();

	/** Throws IllegalStateException unless the calling thread is inside a write action. */
	void assertWriteAccessAllowed();
}
