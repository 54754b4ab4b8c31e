// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The subscriptions of one client on a MessageBus; disconnect() (or dispose()) removes them all. */
public class MessageBusConnection implements Disposable {
	private final MessageBus bus;
	private final Map<Topic<?>, List<Object>> handlers = new ConcurrentHashMap<>();

	MessageBusConnection(MessageBus bus) {
		this.bus = bus;
	}

	public <L> void subscribe(Topic<L> topic, L handler) {
		handlers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(handler);
	}

	List<Object> handlersFor(Topic<?> topic) {
		List<Object> list = handlers.get(topic);
		return list == null ? Collections.emptyList() : new ArrayList<>(list);
	}

	public void disconnect() {
		bus.removeConnection(this);
		handlers.clear();
	}

	@Override
	public void dispose() {
		disconnect();
	}
}
