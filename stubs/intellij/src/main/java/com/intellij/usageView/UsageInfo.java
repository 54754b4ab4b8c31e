// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.usageView;

import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A usage: a range within an element (offsets relative to the element's start). */
public class UsageInfo {
	private final PsiElement element;
	private final int startOffset;
	private final int endOffset;

	public UsageInfo(@NotNull PsiElement element, int startOffset, int endOffset) {
		this.element = element;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	/**
	 * Never null here; the platform gives null for an invalidated element.
	 */
	public @Nullable PsiElement getElement() {
		return element;
	}

	/** The usage's range in its file. */
	public @Nullable Segment getSegment() {
		TextRange range = element.getTextRange();
		int base = range != null ? range.getStartOffset() : 0;
		return new TextRange(base + startOffset, base + endOffset);
	}

	public @Nullable VirtualFile getVirtualFile() {
		PsiFile file = element.getContainingFile();
		return file != null ? file.getVirtualFile() : null;
	}
}
