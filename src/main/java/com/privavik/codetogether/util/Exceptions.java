package com.privavik.codetogether.util;

/**
 * Exception helpers.
 */
public final class Exceptions {

	private Exceptions() {
	}

	/**
	 * Rethrows the given throwable as is, checked or not, without wrapping it or declaring it.
	 * Never returns normally.
	 */
	public static void sneakyThrow(Throwable t) {
		// Binding T to RuntimeException lets the compiler accept the throw without any throws
		// clause.
		Exceptions.<RuntimeException>sneakyThrow0(t);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void sneakyThrow0(Throwable t) throws T {
		// The cast to T is erased, so no check runs and a checked exception passes through
		// unchanged.
		throw (T) t;
	}
}
