// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.util.messages.MessageBus;

/** The application or a project: a holder of services with its own message bus. */
public interface ComponentManager extends Disposable {
	/** The service of that class, created on first use; null when none can be had. */
	<T> T getService(Class<T> serviceClass);

	/** Same as getService in this stand-in (components and services share one container). */
	<T> T getComponent(Class<T> componentClass);

	MessageBus getMessageBus();

	boolean isDisposed();
}
