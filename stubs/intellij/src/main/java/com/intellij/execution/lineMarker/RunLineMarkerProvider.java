// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// The built-in line marker provider that asks the run-marker contributors of an element's language
// (plugin.xml runLineMarkerContributor, kept in CONTRIBUTORS) for a mark.
package com.intellij.execution.lineMarker;

import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RunLineMarkerProvider implements LineMarkerProvider {
	public static final LanguageExtension<RunLineMarkerContributor> CONTRIBUTORS = new LanguageExtension<>("com.intellij.runLineMarkerContributor");

	private static final RunLineMarkerProvider INSTANCE = new RunLineMarkerProvider();

	public static @NotNull RunLineMarkerProvider getInstance() {
		return INSTANCE;
	}

	@Override
	public @Nullable LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
		// The first contributor that gives an Info wins; the platform merges the marks of all
		// contributors.
		for (RunLineMarkerContributor contributor : CONTRIBUTORS.allForLanguage(element.getLanguage())) {
			RunLineMarkerContributor.Info info = contributor.getInfo(element);
			if (info != null) {
				TextRange range = element.getTextRange();
				return new LineMarkerInfo<>(element, range != null ? range : new TextRange(0, 0), info.icon, info.tooltipProvider);
			}
		}
		return null;
	}
}
