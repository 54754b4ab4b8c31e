// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.util.messages;

/** A named channel on a MessageBus; every listener of the topic implements the listener interface. */
public class Topic<L> {
	private final String displayName;
	private final Class<L> listenerClass;

	/**
	 * The platform's Topic also carries a broadcast direction.
	 */
	public Topic(String displayName, Class<L> listenerClass) {
		this.displayName = displayName;
		this.listenerClass = listenerClass;
	}

	public Topic(Class<L> listenerClass) {
		this(listenerClass.getSimpleName(), listenerClass);
	}

	public static <L> Topic<L> create(String displayName, Class<L> listenerClass) {
		return new Topic<>(displayName, listenerClass);
	}

	public String getDisplayName() {
		return displayName;
	}

	public Class<L> getListenerClass() {
		return listenerClass;
	}

	@Override
	public String toString() {
		return displayName;
	}
}
