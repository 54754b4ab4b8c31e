// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.util;

import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The results of a search. */
@FunctionalInterface
public interface Query<T> {
	@NotNull
	Collection<T> findAll();

	default @Nullable T findFirst() {
		Iterator<T> it = findAll().iterator();
		return it.hasNext() ? it.next() : null;
	}

	default @NotNull T[] toArray(@NotNull T[] a) {
		return findAll().toArray(a);
	}
}
