package com.privavik.codetogether.util;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.Nullable;

/**
 * Tells the languages apart by the ids the language plug-ins register, so none of those plug-ins
 * has to be present. A language counts when it is the named one or based on it (a dialect); a
 * file also counts when its file type belongs to that language or carries its name.
 */
public final class LanguageUtils {

	/**
	 * Ids are compared case-insensitively, so "kotlin" and "KOTLIN" name the same language.
	 */
	private static final String JAVA = "JAVA";
	private static final String KOTLIN = "kotlin";
	private static final String PYTHON = "Python";
	private static final String PHP = "PHP";

	private LanguageUtils() {
	}

	public static boolean isPython(@Nullable PsiFile file) {
		return isFileOf(file, PYTHON);
	}

	public static boolean isJava(@Nullable PsiElement element) {
		if (element instanceof PsiFile) {
			return isFileOf((PsiFile) element, JAVA);
		}
		return element != null && isLanguage(element.getLanguage(), JAVA);
	}

	public static boolean isKotlin(@Nullable PsiFile file) {
		return isFileOf(file, KOTLIN);
	}

	public static boolean isPhp(@Nullable PsiFile file) {
		return isFileOf(file, PHP);
	}

	private static boolean isFileOf(@Nullable PsiFile file, String languageId) {
		if (file == null) {
			return false;
		}
		if (isLanguage(file.getLanguage(), languageId)) {
			return true;
		}
		FileType type = file.getFileType();
		if (type instanceof LanguageFileType) {
			return isLanguage(((LanguageFileType) type).getLanguage(), languageId);
		}
		// File types that are no LanguageFileType carry no Language, so only their name can match,
		// case-insensitively: a type named "php" counts as PHP.
		return type != null && languageId.equalsIgnoreCase(type.getName());
	}

	/**
	 * @return true if the language or one of the languages it is based on has the id
	 */
	private static boolean isLanguage(@Nullable Language language, String languageId) {
		// Follows the base-language chain up to its root, so a dialect based on Java counts as
		// JAVA; a null language gives false.
		for (Language next = language; next != null; next = next.getBaseLanguage()) {
			if (languageId.equalsIgnoreCase(next.getID())) {
				return true;
			}
		}
		return false;
	}
}
