// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A parent/child registry of disposables. Disposing an object first disposes its children (the
 * last registered first), then calls its own dispose(); each object is disposed once.
 */
public final class Disposer {
	private static final Object LOCK = new Object();
	private static final Map<Disposable, List<Disposable>> children = new IdentityHashMap<>();
	private static final Map<Disposable, Disposable> parents = new IdentityHashMap<>();
	private static final Set<Disposable> disposed = Collections.newSetFromMap(new WeakHashMap<>());

	private Disposer() {
	}

	public static Disposable newDisposable() {
		return newDisposable("newDisposable");
	}

	public static Disposable newDisposable(String debugName) {
		return new Disposable() {
			@Override
			public void dispose() {
			}

			@Override
			public String toString() {
				return debugName;
			}
		};
	}

	/** Registers child under parent; a child registered under a disposed parent is disposed at once. */
	public static void register(Disposable parent, Disposable child) {
		if (parent == null || child == null || parent == child) {
			throw new IllegalArgumentException("Cannot register " + child + " under " + parent);
		}
		boolean parentGone;
		synchronized (LOCK) {
			parentGone = disposed.contains(parent);
			if (!parentGone) {
				Disposable oldParent = parents.put(child, parent);
				if (oldParent != null) {
					List<Disposable> siblings = children.get(oldParent);
					if (siblings != null) {
						siblings.removeIf(d -> d == child);
					}
				}
				children.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
				disposed.remove(child);
			}
		}
		// Here a parent that is already disposed makes the child be disposed at once; the
		// platform's Disposer throws instead and leaves the child undisposed.
		if (parentGone) {
			dispose(child);
		}
	}

	public static boolean isDisposed(Disposable disposable) {
		synchronized (LOCK) {
			return disposed.contains(disposable);
		}
	}

	public static void dispose(Disposable disposable) {
		if (disposable == null) {
			return;
		}
		List<Disposable> toDispose;
		synchronized (LOCK) {
			if (disposed.contains(disposable)) {
				return;
			}
			disposed.add(disposable);
			List<Disposable> kids = children.remove(disposable);
			toDispose = kids == null ? Collections.emptyList() : new ArrayList<>(kids);
		}
		RuntimeException failure = null;
		for (int i = toDispose.size() - 1; i >= 0; i--) {
			try {
				dispose(toDispose.get(i));
			} catch (RuntimeException e) {
				failure = failure == null ? e : failure;
			}
		}
		try {
			disposable.dispose();
		} finally {
			synchronized (LOCK) {
				Disposable parent = parents.remove(disposable);
				if (parent != null) {
					List<Disposable> siblings = children.get(parent);
					if (siblings != null) {
						siblings.removeIf(d -> d == disposable);
					}
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}
}
