// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;

/** A text file type of a language. */
public abstract class LanguageFileType implements FileType {
	private final Language language;

	protected LanguageFileType(Language language) {
		this.language = language;
	}

	public final Language getLanguage() {
		return language;
	}
}
