// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// A leaf of a file's text: a word (letters, digits, '_' and '$'), a run of white space (PsiWhiteSpaceImpl) or one
// other character. Its parent is the file, except for a word naming a declaration of the file (PsiFile.findReferenceAt):
// the declaration at its own name, a reference to it elsewhere. It knows nothing about the language.
package com.intellij.psi.impl.source.tree;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class LeafPsiElement extends UserDataHolderBase implements PsiElement {
	private final PsiFile file;
	private final int start;
	private final String text;

	protected LeafPsiElement(@NotNull PsiFile file, int start, @NotNull String text) {
		this.file = file;
		this.start = start;
		this.text = text;
	}

	/** The leaf of the text that covers the offset (0 <= offset < text length). */
	public static LeafPsiElement at(@NotNull PsiFile file, @NotNull CharSequence text, int offset) {
		char c = text.charAt(offset);
		if (Character.isWhitespace(c)) {
			int s = offset, e = offset;
			while (s > 0 && Character.isWhitespace(text.charAt(s - 1))) s--;
			while (e < text.length() && Character.isWhitespace(text.charAt(e))) e++;
			return new PsiWhiteSpaceImpl(file, s, text.subSequence(s, e).toString());
		}
		if (isWordChar(c)) {
			int s = offset, e = offset;
			while (s > 0 && isWordChar(text.charAt(s - 1))) s--;
			while (e < text.length() && isWordChar(text.charAt(e))) e++;
			return new LeafPsiElement(file, s, text.subSequence(s, e).toString());
		}
		return new LeafPsiElement(file, offset, String.valueOf(c));
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$';
	}

	@Override
	public Project getProject() {
		return file.getProject();
	}

	@Override
	public PsiElement getParent() {
		PsiReference reference = getClass() == LeafPsiElement.class ? file.findReferenceAt(start) : null;
		PsiElement target = reference != null ? reference.resolve() : null;
		return target == null ? file : target.getTextOffset() == start ? target : new Reference(file, start, text, target);
	}

	/** A word referring to a declaration. */
	private static final class Reference extends LeafPsiElement implements PsiReference {
		private final PsiElement target;

		Reference(PsiFile file, int start, String text, PsiElement target) {
			super(file, start, text);
			this.target = target;
		}

		@Override
		public @NotNull PsiElement getElement() {
			return this;
		}

		@Override
		public PsiElement resolve() {
			return target;
		}
	}

	@Override
	public PsiFile getContainingFile() {
		return file;
	}

	@Override
	public PsiElement getNextSibling() {
		return file.findElementAt(start + text.length());
	}

	@Override
	public PsiElement getPrevSibling() {
		return start > 0 ? file.findElementAt(start - 1) : null;
	}

	@Override
	public @NotNull TextRange getTextRange() {
		return new TextRange(start, start + text.length());
	}

	/**
	 * An offset in the file even when the parent is a declaration; in the platform it is relative
	 * to the parent.
	 */
	@Override
	public int getStartOffsetInParent() {
		return start;
	}

	@Override
	public int getTextLength() {
		return text.length();
	}

	@Override
	public int getTextOffset() {
		return start;
	}

	@Override
	public @NotNull String getText() {
		return text;
	}

	/** Valid while the file is and its text still holds this leaf at the same place. */
	@Override
	public boolean isValid() {
		if (!file.isValid()) {
			return false;
		}
		String current = file.getText();
		return current != null && current.startsWith(text, start);
	}

	/**
	 * Leaves compare by file, offset and text, unlike platform elements, which compare by
	 * identity.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LeafPsiElement) || o.getClass() != getClass()) {
			return false;
		}
		LeafPsiElement other = (LeafPsiElement) o;
		return other.file == file && other.start == start && other.text.equals(text);
	}

	@Override
	public int hashCode() {
		return Objects.hash(System.identityHashCode(file), start, text);
	}

	@Override
	public String toString() {
		return "PsiElement(" + (text.length() == 1 && !Character.isLetterOrDigit(text.charAt(0)) ? "CHARACTER" : "WORD") + ")";
	}
}
