// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Nothing in the stand-in analyses code: highlight infos exist only where some code creates them.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.ex.RangeHighlighterEx;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A problem (or other highlight) on a range of a document, with its quick fixes. */
public class HighlightInfo {
	public final int startOffset;
	public final int endOffset;
	public List<Pair<IntentionActionDescriptor, TextRange>> quickFixActionRanges;
	private final HighlightSeverity severity;
	private final String description;

	public HighlightInfo(@NotNull HighlightSeverity severity, int startOffset, int endOffset, @Nullable String description) {
		this.severity = severity;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.description = description;
	}

	public @NotNull HighlightSeverity getSeverity() {
		return severity;
	}

	public @Nullable String getDescription() {
		return description;
	}

	/** The info a range highlighter shows as its error-stripe tooltip, if it is one. */
	public static @Nullable HighlightInfo fromRangeHighlighter(@NotNull RangeHighlighterEx highlighter) {
		Object tooltip = highlighter.getErrorStripeTooltip();
		return tooltip instanceof HighlightInfo ? (HighlightInfo) tooltip : null;
	}

	/** One quick fix of a highlight. */
	public static class IntentionActionDescriptor {
		private final IntentionAction action;

		public IntentionActionDescriptor(@NotNull IntentionAction action) {
			this.action = action;
		}

		public @NotNull IntentionAction getAction() {
			return action;
		}
	}
}
