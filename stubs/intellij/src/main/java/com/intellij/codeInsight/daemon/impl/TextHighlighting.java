// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// The host's highlighting is not rebuilt: its one check reads the text and finds braces that do not pair up.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class TextHighlighting {
	private TextHighlighting() {
	}

	/** The errors of the text: each '}' closing nothing and each '{' left open. */
	public static List<HighlightInfo> problems(CharSequence text) {
		List<HighlightInfo> problems = new ArrayList<>();
		Deque<Integer> open = new ArrayDeque<>();
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '{') {
				open.push(i);
			} else if (text.charAt(i) == '}' && open.poll() == null) {
				problems.add(new HighlightInfo(HighlightSeverity.ERROR, i, i + 1, "Unmatched '}'"));
			}
		}
		open.forEach(i -> problems.add(new HighlightInfo(HighlightSeverity.ERROR, i, i + 1, "'}' expected")));
		return problems;
	}

	/** Keeps the document's errors in the markup model, as highlighters (on the error layer) with the infos as tooltips. */
	public static void highlight(Document document, MarkupModel model) {
		List<RangeHighlighter> shown = new ArrayList<>();
		Runnable run = () -> {
			shown.forEach(model::removeHighlighter);
			shown.clear();
			for (HighlightInfo info : problems(document.getCharsSequence())) {
				RangeHighlighter highlighter = model.addRangeHighlighter(info.startOffset, info.endOffset, 5000, null,
						HighlighterTargetArea.EXACT_RANGE);
				highlighter.setErrorStripeTooltip(info);
				shown.add(highlighter);
			}
		};
		run.run();
		document.addDocumentListener(new DocumentListener() {
			@Override
			public void documentChanged(DocumentEvent event) {
				run.run();
			}
		});
	}
}
