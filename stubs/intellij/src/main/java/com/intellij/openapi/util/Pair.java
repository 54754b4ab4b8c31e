// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.util;

import java.util.Objects;

public class Pair<A, B> {
	public final A first;
	public final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair<A, B> create(A first, B second) {
		return new Pair<>(first, second);
	}

	public static <A, B> Pair<A, B> pair(A first, B second) {
		return new Pair<>(first, second);
	}

	/**
	 * Unlike the platform's Pair, this stub has no getSecond; read the public field second.
	 */
	public final A getFirst() {
		return first;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Pair && Objects.equals(first, ((Pair<?, ?>) o).first)
				&& Objects.equals(second, ((Pair<?, ?>) o).second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "<" + first + "," + second + ">";
	}
}
