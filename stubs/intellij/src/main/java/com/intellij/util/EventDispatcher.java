// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds listeners of one interface; the multicaster forwards each call to every listener, in the
 * order they were added, on the calling thread. A failing listener is logged and the others still
 * run.
 */
public class EventDispatcher<T> {
	private static final Logger LOG = Logger.getLogger(EventDispatcher.class.getName());

	private final Class<T> listenerClass;
	private final List<T> listeners = new CopyOnWriteArrayList<>();
	private final T multicaster;

	private EventDispatcher(Class<T> listenerClass) {
		this.listenerClass = listenerClass;
		this.multicaster = listenerClass.cast(Proxy.newProxyInstance(listenerClass.getClassLoader(),
				new Class<?>[] { listenerClass }, (proxy, method, args) -> dispatch(proxy, method, args)));
	}

	public static <T> EventDispatcher<T> create(Class<T> listenerClass) {
		return new EventDispatcher<>(listenerClass);
	}

	private Object dispatch(Object proxy, Method method, Object[] args) {
		if (method.getDeclaringClass() == Object.class) {
			switch (method.getName()) {
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				default:
					return "Multicaster of " + listenerClass.getName();
			}
		}
		for (T listener : listeners) {
			try {
				method.invoke(listener, args);
			} catch (InvocationTargetException e) {
				LOG.log(Level.WARNING, "Listener " + listener + " failed in " + method.getName(), e.getCause());
			} catch (IllegalAccessException e) {
				LOG.log(Level.WARNING, "Cannot call " + method, e);
			}
		}
		return null;
	}

	public T getMulticaster() {
		return multicaster;
	}

	public void addListener(T listener) {
		listeners.add(listener);
	}

	/** The listener is removed when the parent is disposed. */
	public void addListener(T listener, Disposable parentDisposable) {
		listeners.add(listener);
		Disposer.register(parentDisposable, () -> listeners.remove(listener));
	}

	public void removeListener(T listener) {
		listeners.remove(listener);
	}

	public List<T> getListeners() {
		return listeners;
	}

	public boolean hasListeners() {
		return !listeners.isEmpty();
	}
}
