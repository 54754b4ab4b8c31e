/*
 * Forms the top node of the session structure tree for one file: named after the PSI file, with an
 * empty 0..0 range and a text icon. On the first `getChildren` it asks the context's manager for
 * document symbols and caches one `DocumentSymbolElement` per top-level result. `reset` drops that
 * cache, so the next call queries the manager again.
 */
package com.privavik.codetogether.idetoide.structure;

import com.privavik.eclipse.lsp4j.DocumentSymbol;
import com.privavik.eclipse.lsp4j.SymbolInformation;
import com.privavik.eclipse.lsp4j.jsonrpc.messages.Either;
import com.intellij.icons.AllIcons;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.wso2.lsp4intellij.contributors.psi.LSPPsiElement;

public class RootStructureElement extends LSPPsiElement implements SessionStructureViewElement.ResettableElement {

	private final StructureModelContext handle;

	private TextRange textRange;
	/**
	 * Null until fetched, or after `reset`.
	 */
	private ArrayList<DocumentSymbolElement> children;

	public RootStructureElement(@NotNull StructureModelContext handle) {
		super(handle.psiFile.getName(), handle.psiFile.getProject(), -1, -1, handle.psiFile);
		this.handle = handle;
	}

	@Override
	public TextRange getTextRange() {
		if (textRange == null) {
			textRange = new TextRange(0, 0);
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

			@Override
			public Icon getIcon(boolean unused) {
				return AllIcons.FileTypes.Text;
			}
		};
	}

	/**
	 * With no manager an empty array is returned and nothing is cached. A null result caches an
	 * empty list, so the manager is not asked again until `reset`.
	 */
	@Override
	public @NotNull PsiElement[] getChildren() {
		PsiElement[] children = PsiElement.EMPTY_ARRAY;
		if (handle.manager != null) {
			if (this.children == null) {
				this.children = new ArrayList<>();
				List<Either<SymbolInformation, DocumentSymbol>> result = handle.manager.documentSymbol();
				if (result != null) {
					// Flat entries are added before hierarchical ones, so they come first in the
					// returned array.
					processInformation(result);
					processSymbols(result);
				}
			}
			children = this.children.toArray(new PsiElement[0]);
		}
		return children;
	}

	private void processSymbols(List<Either<SymbolInformation, DocumentSymbol>> result) {
		List<DocumentSymbolElement> symbols = result.stream().filter(Either::isRight)
				.map(symbol -> new DocumentSymbolElement(new DocumentSymbolAdapter(symbol.getRight()), handle)).collect(Collectors.toList());
		children.addAll(symbols);
	}

	/**
	 * Only entries with a null or empty container name become top-level nodes, and each adapter
	 * receives the whole list of flat entries. For example, with A (no container) and B (container
	 * "A"), only A is added here.
	 */
	private void processInformation(List<Either<SymbolInformation, DocumentSymbol>> result) {
		List<SymbolInformation> elements = result.stream().filter(Either::isLeft)
				.map(Either::getLeft).collect(Collectors.toList());

		if (!elements.isEmpty()) {
			children.addAll(elements.stream()
					.filter(element -> element.getContainerName() == null || element.getContainerName().isEmpty())
					.map(element -> new DocumentSymbolElement(new SymbolInformationAdapter(element, elements), handle))
					.collect(Collectors.toList()));
		}
	}

	@Override
	public PsiElement getFirstChild() {
		return super.getFirstChild();
	}

	@Override
	public PsiElement getLastChild() {
		return super.getLastChild();
	}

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

	/**
	 * Clears only this node's list; the child elements' cached ranges and model child lists stay
	 * as they are.
	 */
	@Override
	public void reset() {
		children = null;
	}
}
