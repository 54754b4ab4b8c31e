// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// A language is an id with an optional base language; languages register themselves by id when created.
package com.intellij.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Language {
	private static final Map<String, Language> REGISTERED = new ConcurrentHashMap<>();

	/** The root of all languages; files whose type names no language get this one. */
	public static final Language ANY = new Language("") {
	};

	private final String id;
	private final Language baseLanguage;

	protected Language(@NotNull String id) {
		this(null, id);
	}

	protected Language(@Nullable Language baseLanguage, @NotNull String id) {
		this.id = id;
		this.baseLanguage = baseLanguage;
		// A second language with an id already taken is silently left out of the lookup in this
		// stub, so findLanguageByID keeps giving the first; the platform reports a duplicate
		// language id as an error.
		REGISTERED.putIfAbsent(id, this);
	}

	public @NotNull String getID() {
		return id;
	}

	public @NotNull String getDisplayName() {
		return id;
	}

	public @Nullable Language getBaseLanguage() {
		return baseLanguage;
	}

	/** True for this language and for every language it is based on (and always for ANY). */
	public boolean isKindOf(Language other) {
		if (other == ANY) {
			return true;
		}
		for (Language l = this; l != null; l = l.getBaseLanguage()) {
			if (l.equals(other)) {
				return true;
			}
		}
		return false;
	}

	public static @Nullable Language findLanguageByID(String id) {
		return id == null ? null : REGISTERED.get(id);
	}

	@Override
	public String toString() {
		return "Language: " + id;
	}
}
