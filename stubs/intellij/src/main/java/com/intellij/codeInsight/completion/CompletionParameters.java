// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/** What a completion request is about; built by the completion machinery (the plug-in builds it reflectively). */
public final class CompletionParameters {
	private final PsiElement position;
	private final PsiFile originalFile;
	private final CompletionType completionType;
	private final int offset;
	private final int invocationCount;
	private final Editor editor;
	private final CompletionProcess process;

	CompletionParameters(@NotNull PsiElement position, @NotNull PsiFile originalFile, @NotNull CompletionType completionType,
			int offset, int invocationCount, @NotNull Editor editor, @NotNull CompletionProcess process) {
		this.position = position;
		this.originalFile = originalFile;
		this.completionType = completionType;
		this.offset = offset;
		this.invocationCount = invocationCount;
		this.editor = editor;
		this.process = process;
	}

	public @NotNull PsiElement getPosition() {
		return position;
	}

	public @NotNull PsiFile getOriginalFile() {
		return originalFile;
	}

	public @NotNull CompletionType getCompletionType() {
		return completionType;
	}

	public int getOffset() {
		return offset;
	}

	public int getInvocationCount() {
		return invocationCount;
	}

	public @NotNull Editor getEditor() {
		return editor;
	}

	public @NotNull CompletionProcess getProcess() {
		return process;
	}
}
