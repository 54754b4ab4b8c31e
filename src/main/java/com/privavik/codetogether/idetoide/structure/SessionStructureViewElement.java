/*
 * Wraps an LSP-backed PSI element as a node of an IDE structure view tree and forwards navigation
 * and presentation to it. Children are built lazily from the element's PSI children: each is cast
 * to DocumentSymbolElement, wrapped in turn, and cached. The cache lasts until reset clears it
 * and, when the wrapped element supports it, resets that element too. Callers can ask for children
 * without building them, which gives an empty array while nothing is cached.
 */
package com.privavik.codetogether.idetoide.structure;

import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.wso2.lsp4intellij.contributors.psi.LSPPsiElement;

public class SessionStructureViewElement implements StructureViewTreeElement {
    private final LSPPsiElement element;
    /**
     * Null means not built yet, while an empty list means built with no children, so the two
     * states must stay distinct.
     */
    private List<SessionStructureViewElement> children;

    public SessionStructureViewElement(@NotNull LSPPsiElement element) {
        assert (PsiTreeUtil.instanceOf(element, LSPPsiElement.class));
        this.element = element;
    }

    @Override
    public LSPPsiElement getValue() {
        return element;
    }

    public void navigate(boolean requestFocus) {
        element.navigate(requestFocus);
    }

    public boolean canNavigate() {
        return element.canNavigate();
    }

    public boolean canNavigateToSource() {
        return element.canNavigateToSource();
    }

    @NotNull
    @Override
    public ItemPresentation getPresentation() {
        ItemPresentation presentation = element.getPresentation();
        // The @NotNull contract needs a presentation, but this assertion only fires when
        // assertions are enabled.
        assert (presentation != null);
        return presentation;
    }

    @NotNull
    @Override
    public StructureViewTreeElement[] getChildren() {
        return getChildren(true);
    }

    /**
     * With initialize false, an unbuilt node reports no children instead of creating them, which
     * lets the model follow the caret without forcing the tree to build.
     */
    @NotNull
    public StructureViewTreeElement[] getChildren(boolean initialize) {
        if (children == null) {
            if (!initialize)
                return new StructureViewTreeElement[0];
            PsiElement[] childElements = element.getChildren();
            if (childElements.length > 0) {
                // Every PSI child must be a DocumentSymbolElement, or the cast throws
                // ClassCastException.
                children = Arrays.stream(childElements)
                                 .map(child -> new SessionStructureViewElement((DocumentSymbolElement) child))
                                 .collect(Collectors.toList());
            } else {
                children = Collections.emptyList();
            }
        }

        // toArray gives a new array on each call, so callers cannot change the cached list through
        // it.
        return children.toArray(new StructureViewTreeElement[0]);
    }

    public interface ResettableElement {
        void reset();
    }
    /**
     * Dropping the cache makes the next getChildren(true) wrap the element's current children, and
     * the element's own reset lets those children be recomputed.
     */
    public void reset() {
        children = null;
        if (element instanceof  ResettableElement) {
            ((ResettableElement) element).reset();
        }
    }
}
