// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.daemon;

import com.intellij.psi.PsiElement;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LineMarkerProvider {
	@Nullable
	LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element);

	/** Marks that take longer to compute; none by default. */
	default void collectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<?>> result) {
	}
}
