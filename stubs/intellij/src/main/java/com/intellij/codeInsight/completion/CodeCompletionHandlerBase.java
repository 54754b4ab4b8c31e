// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CodeCompletionHandlerBase {
	/** Marks lookup elements that insert without the completion popup. */
	public static final Key<Boolean> DIRECT_INSERTION = Key.create("CodeCompletionHandlerBase.directInsertion");

	private final CompletionType type;

	public CodeCompletionHandlerBase(@NotNull CompletionType type) {
		this.type = type;
	}

	/**
	 * Asks the file language's contributors for the variants at the caret (on a pooled thread, as they may wait for a
	 * server), then shows them in the project's lookup.
	 */
	public void invokeCompletion(@NotNull Project project, @NotNull Editor editor) {
		PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
		int offset = editor.getCaretModel().getOffset();
		CompletionParameters parameters = new CompletionParameters(file.findElementAt(offset) != null ? file.findElementAt(offset) : file,
				file, type, offset, 1, editor, () -> false);
		// Only a plain case-insensitive prefix match is used here, unlike the platform, which also
		// matches by camel humps.
		PrefixMatcher matcher = new PlainPrefixMatcher(CompletionUtil.findAlphanumericPrefix(parameters));
		ApplicationManager.getApplication().executeOnPooledThread(() -> {
			List<LookupElement> items = new ArrayList<>();
			CompletionResultSet result = new CompletionResultSet(matcher, items::add);
			CompletionContributor.EP.allForLanguage(file.getLanguage()).forEach(c -> c.fillCompletionVariants(parameters, result));
			ApplicationManager.getApplication().invokeLater(() -> LookupManager.getInstance(project)
					.showLookup(editor, items.toArray(new LookupElement[0]), matcher.getPrefix()));
		});
	}

	/** Types the completion character after the inserted item (unless it is already there) and moves past it. */
	public static void addCompletionChar(@NotNull InsertionContext context, @NotNull LookupElement item) {
		Editor editor = context.getEditor();
		Document document = context.getDocument();
		int offset = editor.getCaretModel().getOffset();
		char c = context.getCompletionChar();
		if (offset < document.getTextLength() && document.getCharsSequence().charAt(offset) == c) {
			editor.getCaretModel().moveToOffset(offset + 1);
		} else {
			document.insertString(offset, String.valueOf(c));
			editor.getCaretModel().moveToOffset(offset + 1);
		}
	}
}
