// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.find;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What to find and where: the text, its options and the directory (or the whole project). */
public class FindModel implements Cloneable {
	private String stringToFind = "";
	private boolean caseSensitive;
	private boolean wholeWordsOnly;
	private boolean regularExpressions;
	private boolean projectScope = true;
	private boolean replaceState;
	private String directoryName;
	private String fileFilter;

	public static void initStringToFind(@NotNull FindModel model, @Nullable String text) {
		if (text != null && !text.isEmpty() && text.indexOf('\n') < 0) {
			model.setStringToFind(text);
		}
	}

	public @NotNull String getStringToFind() {
		return stringToFind;
	}

	/**
	 * The setters only store the value; the platform's model also notifies its registered
	 * observers on a change, and this stub has no observers.
	 */
	public void setStringToFind(@NotNull String stringToFind) {
		this.stringToFind = stringToFind;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public boolean isWholeWordsOnly() {
		return wholeWordsOnly;
	}

	public void setWholeWordsOnly(boolean wholeWordsOnly) {
		this.wholeWordsOnly = wholeWordsOnly;
	}

	public boolean isRegularExpressions() {
		return regularExpressions;
	}

	public void setRegularExpressions(boolean regularExpressions) {
		this.regularExpressions = regularExpressions;
	}

	public boolean isProjectScope() {
		return projectScope;
	}

	public void setProjectScope(boolean projectScope) {
		this.projectScope = projectScope;
	}

	public boolean isReplaceState() {
		return replaceState;
	}

	public void setReplaceState(boolean replaceState) {
		this.replaceState = replaceState;
	}

	public @Nullable String getDirectoryName() {
		return directoryName;
	}

	public void setDirectoryName(@Nullable String directoryName) {
		this.directoryName = directoryName;
	}

	/** The file masks, comma separated ("*.java, !*Test.java"); null for all files. */
	public @Nullable String getFileFilter() {
		return fileFilter;
	}

	public void setFileFilter(@Nullable String fileFilter) {
		this.fileFilter = fileFilter;
	}

	@Override
	public FindModel clone() {
		try {
			return (FindModel) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
