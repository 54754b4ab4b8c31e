// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/** Where a chosen completion item is being inserted: the editor, the replaced range and the typed character. */
public class InsertionContext {
	private final PsiFile file;
	private final Editor editor;
	private final char completionChar;
	private final int tailOffset;
	/**
	 * Always true in this stub; the platform lets insert handlers turn it off with
	 * setAddCompletionChar.
	 */
	private final boolean addCompletionChar = true;

	public InsertionContext(@NotNull PsiFile file, @NotNull Editor editor, char completionChar, int startOffset, int tailOffset) {
		this.file = file;
		this.editor = editor;
		this.completionChar = completionChar;
		this.tailOffset = tailOffset;
	}

	public @NotNull PsiFile getFile() {
		return file;
	}

	public @NotNull Project getProject() {
		return file.getProject();
	}

	public @NotNull Editor getEditor() {
		return editor;
	}

	public @NotNull Document getDocument() {
		return editor.getDocument();
	}

	public int getTailOffset() {
		return tailOffset;
	}

	public char getCompletionChar() {
		return completionChar;
	}

	public boolean shouldAddCompletionChar() {
		return addCompletionChar;
	}

	public void commitDocument() {
		PsiDocumentManager.getInstance(getProject()).commitDocument(getDocument());
	}
}
