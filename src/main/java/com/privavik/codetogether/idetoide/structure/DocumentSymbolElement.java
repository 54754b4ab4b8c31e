/*
 * Acts as the PSI element for one node of the session structure tree. It is backed by a
 * `ModelElementAdapter` and the `StructureModelContext` of the file being shown. The text range is
 * resolved from the model's range on first use and cached, and all offset queries are answered
 * from it. Children are new elements wrapping the model's children with the same context. `reset`
 * clears only the model's child cache.
 */
package com.privavik.codetogether.idetoide.structure;

import com.privavik.codetogether.idetoide.util.ClEditorUtils;
import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.RangeContext;
import com.intellij.icons.AllIcons;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.wso2.lsp4intellij.contributors.psi.LSPPsiElement;
import org.wso2.lsp4intellij.utils.GUIUtils;

public class DocumentSymbolElement extends LSPPsiElement implements SessionStructureViewElement.ResettableElement {

	private final ModelElementAdapter model;
	private final StructureModelContext handle;

	/**
	 * Once set, including to the 0..0 fallback, it is never recomputed; `reset` leaves it in
	 * place.
	 */
	private TextRange textRange;

	public DocumentSymbolElement(@NotNull ModelElementAdapter model, @NotNull StructureModelContext handle) {
		// Offsets of -1 go to the base class; the overrides below take offsets from `getTextRange`
		// instead.
		super(model.getName(), handle.psiFile.getProject(), -1, -1, handle.psiFile);
		this.model = model;
		this.handle = handle;
	}

	/**
	 * When the context is invalid, the model has no range, or resolution returns null, the empty
	 * 0..0 range is used and cached. A later valid context therefore does not trigger another
	 * attempt.
	 */
	@Override
	public TextRange getTextRange() {
		if (textRange == null) {
			if (handle.isValid() && model.getRange() != null) {
				Range range = model.getRange();
				RangeContext rangeContext = model.getRangeContext();
				textRange = ClEditorUtils.createResolvedRange(handle.uri, rangeContext, range, handle.document);
			}

			if (textRange == null) {
				textRange = new TextRange(0, 0);
			}
		}

		return textRange;
	}

	@Override
	public ItemPresentation getPresentation() {
		return new ItemPresentation() {
			@Override
			public String getPresentableText() {
				return getName();
			}

			@Override
			public String getLocationString() {
				return ""; //$NON-NLS-1$
			}

			// When the flag is false the icon is looked up by symbol kind; when it is true, or the
			// lookup gives null, the generic text icon is returned.
			@Override
			public Icon getIcon(boolean unused) {
				Icon icon = null;
				if (!unused) {
					icon = GUIUtils.DEFAULT_ICON_PROVIDER.getSymbolIcon(model.getKind());
				}
				return icon != null ? icon : AllIcons.FileTypes.Text;
			}
		};
	}

	/**
	 * New element objects are created on every call; only the model caches its child list.
	 */
	@Override
	public @NotNull PsiElement[] getChildren() {
		PsiElement[] children;
		List<ModelElementAdapter> documentChildren = model.getChildren();
		if (documentChildren == null || documentChildren.isEmpty()) {
			children = EMPTY_ARRAY;
		} else {
			children = documentChildren.stream().map(s -> new DocumentSymbolElement(s, handle))
					.toArray(PsiElement[]::new);
		}

		return children;
	}

	@Override
	public PsiElement getFirstChild() {
		return super.getFirstChild();
	}

	@Override
	public PsiElement getLastChild() {
		return super.getLastChild();
	}

	/**
	 * Returns the absolute start offset, the same value as `getTextOffset`.
	 */
	@Override
	public int getStartOffsetInParent() {
		return getTextRange().getStartOffset();
	}

	@Override
	public int getTextLength() {
		return getTextRange().getLength();
	}

	@Override
	public int getTextOffset() {
		return getTextRange().getStartOffset();
	}

	@Override
	public void reset() {
		model.resetChildren();
	}
}
