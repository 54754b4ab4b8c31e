// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiTreeUtil {
	private PsiTreeUtil() {
	}

	public static boolean instanceOf(@Nullable Object object, Class<?>... classes) {
		if (object != null) {
			for (Class<?> c : classes) {
				if (c.isInstance(object)) {
					return true;
				}
			}
		}
		return false;
	}

	/** True if ancestor is a parent (or, unless strict, the element itself) of element. */
	private static boolean isAncestor(@Nullable PsiElement ancestor, @NotNull PsiElement element, boolean strict) {
		if (ancestor == null) {
			return false;
		}
		for (PsiElement e = strict ? element.getParent() : element; e != null; e = e.getParent()) {
			if (e.equals(ancestor)) {
				return true;
			}
		}
		return false;
	}

	/** The elements none of whose parents is among the given elements. */
	public static @NotNull PsiElement[] filterAncestors(@NotNull PsiElement[] elements) {
		List<PsiElement> result = new ArrayList<>();
		outer:
		for (PsiElement element : elements) {
			for (PsiElement other : elements) {
				if (other != element && isAncestor(other, element, true)) {
					continue outer;
				}
			}
			result.add(element);
		}
		return result.toArray(PsiElement.EMPTY_ARRAY);
	}
}
