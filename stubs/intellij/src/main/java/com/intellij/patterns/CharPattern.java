// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.patterns;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/** A condition on characters. */
public class CharPattern {
	private final Predicate<Character> condition;

	private CharPattern(@NotNull Predicate<Character> condition) {
		this.condition = condition;
	}

	public static @NotNull CharPattern letterOrDigitCharacter() {
		return new CharPattern(Character::isLetterOrDigit);
	}

	public boolean accepts(Object o) {
		return o instanceof Character && condition.test((Character) o);
	}
}
