// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// There is no interactive template session: starting a template fills its variables with their default text,
// selects the first variable (or puts the caret at the end mark) and is done.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class TemplateManager {
	public static @NotNull TemplateManager getInstance(@NotNull Project project) {
		return project.getService(TemplateManager.class);
	}

	public @NotNull Template createTemplate(@NotNull String key, @NotNull String group) {
		return new TemplateImpl(key, group);
	}

	/**
	 * Puts the template's text at the caret. For an inline template the text is expected to be in the document
	 * already, starting at the caret (if it is not, it is inserted); the variables' default text is then inserted
	 * at their places.
	 */
	public void startTemplate(@NotNull Editor editor, @NotNull Template template) {
		TemplateImpl t = (TemplateImpl) template;
		ApplicationManager.getApplication().runWriteAction(() -> {
			Document document = editor.getDocument();
			int start = editor.getCaretModel().getOffset();
			String text = t.getTemplateText();
			boolean present = t.isInline() && document.getCharsSequence().toString().startsWith(text, start);
			int offset = start;
			int firstVarStart = -1, firstVarEnd = -1, end = -1;
			for (TemplateImpl.Segment segment : t.getSegments()) {
				if (segment.isEnd()) {
					end = offset;
				} else if (segment.isVariable()) {
					String value = segment.getValue();
					document.insertString(offset, value);
					if (firstVarStart < 0) {
						firstVarStart = offset;
						firstVarEnd = offset + value.length();
					}
					offset += value.length();
				} else {
					if (!present) {
						document.insertString(offset, segment.getText());
					}
					offset += segment.getText().length();
				}
			}
			if (firstVarStart >= 0) {
				editor.getCaretModel().moveToOffset(firstVarEnd);
				editor.getSelectionModel().setSelection(firstVarStart, firstVarEnd);
			} else {
				editor.getCaretModel().moveToOffset(end >= 0 ? end : offset);
			}
		});
	}
}
