/*
 * Splits an IntelliJ "Import class" quick fix that offers several candidate classes into one label
 * per class, and narrows the fix to the class a chosen label names. decompose produces labels like
 * "Import class 'java.util.List'", and prepare takes one such label and trims the fix's class list
 * to the matching entry. Both reach the fix's getClassesToImport by reflection and swallow
 * failures, so an unexpected fix shape yields the fix's own text from decompose or false from
 * prepare.
 */
package com.privavik.codetogether.binding.handler.quickfix;

import com.privavik.codetogether.binding.handler.KindFactory;
import com.privavik.eclipse.lsp4j.SymbolKind;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class for adding specific imports to individual fixes.
 */
public class ImportClassProcessor {

	/**
	 * A label is this prefix, the qualified name and a closing quote; prepare parses it back by
	 * stripping both ends.
	 */
	private static final String LABEL_PREFIX = "Import class '";

	/**
	 * Only Java files qualify, compared case-insensitively on the language id, and only fixes
	 * whose family name is exactly "Import class".
	 */
	public static boolean isApplicable(IntentionAction action, PsiFile file) {
		String tag = file.getLanguage().getID().toLowerCase();
		if (!"java".equals(tag))
			return false;
		return "Import class".equals(action.getFamilyName());
	}

	public static List<String> decompose(IntentionAction action) {
		try {
			Method m = action.getClass().getMethod("getClassesToImport");
			Object o = m.invoke(action);
			if (o instanceof List) {
				List<?> l = (List<?>) o;
				// With one candidate or none there is nothing to split, so control falls through
				// to the fix's own text.
				if (l.size() > 1) {
					// If the expected field is absent, an empty list is returned so no labels are
					// offered at all.
					if (!canDecompose(action)) {
						return Collections.emptyList();
					}
					List<String> r = new ArrayList<>();
					for (Object c : l) {
						r.add(LABEL_PREFIX + getFullyQualifiedName(c) + "'");
					}
					return r;
				}
			}
		} catch (Throwable t) {
		}
		// Any reflection failure, such as a fix without getClassesToImport, also lands here and
		// yields the fix's text as the single label.
		return Collections.singletonList(action.getText());
	}

	public static boolean prepare(IntentionAction action, String label, PsiFile file) {
		try {
			if (!isApplicable(action, file))
				return false;

			if (!label.startsWith(LABEL_PREFIX))
				return false; // cannot handle, do not apply

			// Strips the prefix and the trailing quote: "Import class 'a.b.C'" gives "a.b.C".
			String fqname = label.substring(LABEL_PREFIX.length(), label.length() - 1);

			Method m = action.getClass().getMethod("getClassesToImport");
			Object o = m.invoke(action);
			if (o instanceof List) {
				List<?> l = (List<?>) o;
				if (l.size() > 1) {
					int size = l.size();
					// delta counts removals so the index stays on the next unvisited entry; for
					// [A, B, C] with B chosen, A is removed at index 0, B is read at index 0 and
					// kept, then C is removed at index 1, leaving [B].
					int delta = 0;
					for (int i = 0; i < size; i++) {
						Object c = l.get(i - delta);
						String fqn = getFullyQualifiedName(c);
						if (!fqname.equals(fqn)) {
							try {
								// Removal works only if the returned list accepts it; otherwise
								// the catch below takes over.
								l.remove(i - delta);
								delta++;
							} catch (Throwable t) {
								// replace the private field with only the selected class
								Class<?> cInfoClass = Class.forName("com.intellij.codeInsight.daemon.impl.quickfix.ImportClassFixBase");
								Field field = cInfoClass.getDeclaredField("myClassesToImport");
								boolean found = false;
								for (Object info : l) {
									String infoFQN = getFullyQualifiedName(info);
									if (fqname.equals(infoFQN)) {
										Class<?> elementClass = Class.forName("com.intellij.psi.PsiClass");
										field.setAccessible(true);

										// The FINAL bit is cleared on the Field object's modifiers
										// so that field.set below accepts the write into
										// myClassesToImport.
										Field modifiersField = Field.class.getDeclaredField("modifiers");
										modifiersField.setAccessible(true);

										modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);

										// A one-element PsiClass array holding the matching entry
										// replaces the field, so it then names only the chosen
										// class.
										Object newArray = Array.newInstance(elementClass, 1);
										Array.set(newArray, 0, info);
										field.set(action, newArray);

										found = true;
										break;
									}
								}
								// false when no entry matched the label; the field is then left as
								// it was.
								return found;
							}
						}
					}
					// Reached after a full pass in which every removal succeeded.
					return true;
				}
			}
			// One candidate or none means there is nothing to narrow.
			return false;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Returns a qualified name only for PSI elements whose KindFactory symbol kind is Class,
	 * calling getQualifiedName reflectively; any other object gives null, which never equals a
	 * label's name, so prepare drops it.
	 */
	private static String getFullyQualifiedName(Object classToImport)
			throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		String fqn;
		if (!(classToImport instanceof PsiElement))
			return null;
		SymbolKind symbolKind = KindFactory.getSymbolKind((PsiElement) classToImport);
		if (symbolKind == SymbolKind.Class) {
			Method m2 = classToImport.getClass().getMethod("getQualifiedName");
			fqn = m2.invoke(classToImport).toString();
		} else {
			return null;
		}
		return fqn;
	}

	/**
	 * Check if this quick fix can decompose. Don't do anything if it can't,
	 * which may indicate the underlying quick fix implementation changed and we
	 * cannot handle
	 * 
	 * @param action
	 *            the fix
	 * @return whether this fix can be decomposed
	 */
	private static boolean canDecompose(IntentionAction action) {
		Class<?> c = action.getClass();
		try {
			// Looks only on the direct superclass of the fix's class; getDeclaredField throws
			// rather than returning null, so a found field always gives true.
			Field f = c.getSuperclass().getDeclaredField("myClassesToImport");
			return f != null;
		} catch (NoSuchFieldException e) {
			return false;
		}
	}

}
