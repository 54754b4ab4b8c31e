// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.reference;

import java.lang.ref.Reference;

import org.jetbrains.annotations.Nullable;

/** A soft reference, with a null-safe way to read any reference. */
public class SoftReference<T> extends java.lang.ref.SoftReference<T> {
	public SoftReference(T referent) {
		super(referent);
	}

	public static <T> @Nullable T dereference(@Nullable Reference<T> ref) {
		return ref != null ? ref.get() : null;
	}
}
