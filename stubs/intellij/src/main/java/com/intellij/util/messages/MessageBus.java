// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A plain message bus. syncPublisher(topic) gives an object of the topic's listener interface;
 * each call on it is delivered at once, on the calling thread, to every subscriber of the topic on
 * this bus (in subscription order) and then on its child buses (the application bus is the parent
 * of every project bus). A failing subscriber is logged and the others still run.
 */
public class MessageBus implements Disposable {
	private static final Logger LOG = Logger.getLogger(MessageBus.class.getName());

	private final MessageBus parent;
	private final List<MessageBus> children = new CopyOnWriteArrayList<>();
	private final List<MessageBusConnection> connections = new CopyOnWriteArrayList<>();
	private final ConcurrentHashMap<Topic<?>, Object> publishers = new ConcurrentHashMap<>();
	private volatile boolean disposed;

	public MessageBus() {
		this(null);
	}

	/** A bus whose parent also delivers its messages here. */
	public MessageBus(MessageBus parent) {
		this.parent = parent;
		if (parent != null) {
			parent.children.add(this);
		}
	}

	public MessageBus getParent() {
		return parent;
	}

	public MessageBusConnection connect() {
		MessageBusConnection connection = new MessageBusConnection(this);
		if (!disposed) {
			connections.add(connection);
		}
		return connection;
	}

	/** A connection that is disconnected when the parent disposable is disposed. */
	public MessageBusConnection connect(Disposable parentDisposable) {
		MessageBusConnection connection = connect();
		Disposer.register(parentDisposable, connection);
		return connection;
	}

	void removeConnection(MessageBusConnection connection) {
		connections.remove(connection);
	}

	public <L> L syncPublisher(Topic<L> topic) {
		Class<L> listenerClass = topic.getListenerClass();
		return listenerClass.cast(publishers.computeIfAbsent(topic, t -> Proxy.newProxyInstance(
				listenerClass.getClassLoader(), new Class<?>[] { listenerClass },
				(proxy, method, args) -> publish(topic, proxy, method, args))));
	}

	private Object publish(Topic<?> topic, Object proxy, Method method, Object[] args) {
		if (method.getDeclaringClass() == Object.class) {
			switch (method.getName()) {
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				default:
					return "Publisher of " + topic;
			}
		}
		deliver(topic, method, args);
		return defaultValue(method.getReturnType());
	}

	private void deliver(Topic<?> topic, Method method, Object[] args) {
		if (disposed) {
			return;
		}
		for (MessageBusConnection connection : connections) {
			for (Object handler : connection.handlersFor(topic)) {
				try {
					method.invoke(handler, args);
				} catch (InvocationTargetException e) {
					LOG.log(Level.WARNING, "Subscriber " + handler + " of " + topic + " failed in " + method.getName(), e.getCause());
				} catch (IllegalAccessException | RuntimeException e) {
					LOG.log(Level.WARNING, "Cannot deliver " + method.getName() + " of " + topic + " to " + handler, e);
				}
			}
		}
		// This stub always passes the message on to child buses; the platform does so only for
		// topics whose broadcast direction is TO_CHILDREN, the default.
		for (MessageBus child : children) {
			child.deliver(topic, method, args);
		}
	}

	static Object defaultValue(Class<?> type) {
		if (!type.isPrimitive() || type == void.class) {
			return null;
		}
		if (type == boolean.class) {
			return false;
		}
		if (type == char.class) {
			return (char) 0;
		}
		if (type == long.class) {
			return 0L;
		}
		if (type == float.class) {
			return 0f;
		}
		if (type == double.class) {
			return 0d;
		}
		if (type == byte.class) {
			return (byte) 0;
		}
		if (type == short.class) {
			return (short) 0;
		}
		return 0;
	}

	public boolean isDisposed() {
		return disposed;
	}

	/** Drops every connection and detaches from the parent bus. */
	@Override
	public void dispose() {
		disposed = true;
		for (MessageBus child : children) {
			child.dispose();
		}
		connections.clear();
		publishers.clear();
		if (parent != null) {
			parent.children.remove(this);
		}
	}
}
