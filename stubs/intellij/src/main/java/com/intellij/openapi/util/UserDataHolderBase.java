// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** User data kept in a concurrent map (null values remove the entry). */
public class UserDataHolderBase implements UserDataHolder {
	private final Map<Key<?>, Object> userData = new ConcurrentHashMap<>();

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getUserData(Key<T> key) {
		return (T) userData.get(key);
	}

	@Override
	public <T> void putUserData(Key<T> key, T value) {
		if (value == null) {
			userData.remove(key);
		} else {
			userData.put(key, value);
		}
	}
}
