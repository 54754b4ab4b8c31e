// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.util.function.Function;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A gutter mark on a range of an element, with an icon and a tooltip. */
public class LineMarkerInfo<T extends PsiElement> {
	public final int startOffset;
	public final int endOffset;
	private final T element;
	private final Icon icon;
	private final Function<? super T, String> tooltipProvider;

	public LineMarkerInfo(@NotNull T element, @NotNull TextRange range, @Nullable Icon icon,
			@Nullable Function<? super T, String> tooltipProvider) {
		this.element = element;
		this.startOffset = range.getStartOffset();
		this.endOffset = range.getEndOffset();
		this.icon = icon;
		this.tooltipProvider = tooltipProvider;
	}

	public @Nullable T getElement() {
		return element;
	}

	public @Nullable Icon getIcon() {
		return icon;
	}

	public @Nullable String getLineMarkerTooltip() {
		return tooltipProvider != null ? tooltipProvider.apply(element) : null;
	}
}
