// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.util.containers;

import java.lang.reflect.Array;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class ContainerUtil {
	private ContainerUtil() {
	}

	public static <T> Set<T> newConcurrentSet() {
		return ConcurrentHashMap.newKeySet();
	}

	/** Maps every element into a new array of the given component type. */
	@SuppressWarnings("unchecked")
	public static <T, V> V[] map2Array(T[] array, Class<? super V> componentType, Function<? super T, ? extends V> mapper) {
		V[] result = (V[]) Array.newInstance(componentType, array.length);
		for (int i = 0; i < array.length; i++) {
			result[i] = mapper.apply(array[i]);
		}
		return result;
	}
}
