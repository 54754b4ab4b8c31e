/*
 * Represents a named code location whose text range and PSI file are looked up from a URI and
 * protocol range only on first request, then cached. getTextRange maps the range into the file's
 * document, and the offset and length methods derive from that result. getContainingFile resolves
 * the PSI file once.
 */
package org.wso2.lsp4intellij.contributors.psi;

import com.privavik.codetogether.idetoide.util.ClEditorUtils;
import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.RangeContext;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.wso2.lsp4intellij.utils.FileUtils;

public class LazyPsiElement extends LSPPsiElement {
	private final Range range;
	private final RangeContext rangeContext;
	private final String uri;
	private TextRange textRange;
	private boolean initialized;

	public LazyPsiElement(@NotNull String name, @Nullable String uri, @Nullable Range range,
			@Nullable RangeContext rangeContext, @NotNull Project project) {
		// Offsets of -1 and a null file go to the superclass; the overrides below supply the real
		// values later.
		super(name, project, -1, -1, null);
		this.range = range;
		this.rangeContext = rangeContext;
		this.uri = uri;
	}

	@Override
	public TextRange getTextRange() {
		// The range is resolved on the first call only, because the cached result is never cleared
		// afterwards.
		if (textRange == null) {
			if (uri != null && !uri.isEmpty() && range != null) {
				VirtualFile file = FileUtils.virtualFileFromURI(uri);
				if (file != null) {
					Document doc = FileDocumentManager.getInstance().getDocument(file);
					if (doc != null) {
						textRange = ClEditorUtils.createResolvedRange(uri, rangeContext, range, doc);
					}
				}
			}
			// Any failed step leaves an empty range at offset 0 (start 0, length 0), which is
			// cached, so resolution is not retried.
			if (textRange == null) {
				textRange = new TextRange(0, 0);
			}
		}
		return textRange;
	}

	@Override
	public int getStartOffsetInParent() {
		return getTextRange().getStartOffset();
	}

	@Override
	public int getTextLength() {
		TextRange range = getTextRange();
		return range.getLength();
	}

	@Override
	public void navigate(boolean requestFocus) {
		// With no PSI file found, navigation does nothing.
		if (getContainingFile() == null)
			return;
		super.navigate(requestFocus);
	}

	@Override
	public PsiFile getContainingFile() {
		if (!initialized) {
			// The flag is set before the lookup, so a failed lookup is not repeated and the file
			// stays null.
			initialized = true;
			if (uri != null && !uri.isEmpty()) {
				if (uri.startsWith("file:///")) {
					VirtualFile file = FileUtils.virtualFileFromURI(uri);
					if (file != null) {
						this.file = PsiManager.getInstance(getProject()).findFile(file);
					}
				}
			}
		}
		return file;
	}

	@Override
	public int getTextOffset() {
		return getTextRange().getStartOffset();
	}
}
