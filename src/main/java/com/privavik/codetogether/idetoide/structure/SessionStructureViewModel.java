/*
 * A structure view model whose root wraps a RootStructureElement built from the context. It
 * accepts only DocumentSymbolElement nodes and sorts siblings alphabetically. It also maps the
 * caret to the deepest symbol whose range contains it by walking the tree down from the root's
 * cached children.
 */
package com.privavik.codetogether.idetoide.structure;

import com.privavik.eclipse.lsp4j.DocumentSymbol;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.StructureViewModelBase;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.util.treeView.smartTree.Sorter;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SessionStructureViewModel extends StructureViewModelBase
        implements StructureViewModel.ElementInfoProvider {

    public SessionStructureViewModel(@NotNull StructureModelContext handle) {
        super(handle.psiFile, handle.editor, createRoot(handle));
        withSuitableClasses(DocumentSymbolElement.class);
        withSorters(Sorter.ALPHA_SORTER);
    }

    @Override
    public boolean isAlwaysShowsPlus(StructureViewTreeElement structureViewTreeElement) {
        // Returning false here and in isAlwaysLeaf leaves expandability to the node's actual
        // children.
        return false;
    }

    @Override
    public boolean isAlwaysLeaf(StructureViewTreeElement structureViewTreeElement) {
        return false;
    }

    private static StructureViewTreeElement createRoot(@NotNull StructureModelContext handle) {
        DocumentSymbol root = new DocumentSymbol();
        root.setName(handle.psiFile.getName());
        return new SessionStructureViewElement(new RootStructureElement(handle));
    }

    @Nullable
    @Override
    public Object getCurrentEditorElement() {
        // Without an editor there is no caret, so nothing is selected.
        if (getEditor() == null)
            return null;

        PsiFile psiFile = getPsiFile();
        if (!psiFile.isValid())
            return null;

        int offset = getEditor().getCaretModel().getOffset();

        // getChildren(false) avoids building the root's children just to track the caret, so there
        // is no match before the tree is first built; deeper levels use getChildren(), which does
        // build.
        for (TreeElement child : ((SessionStructureViewElement) getRoot()).getChildren(false)) {
            Object result = findElement(offset, (StructureViewTreeElement) child);

            if (result != null)
                return result;
        }
        return null;
    }

    /**
     * Searches depth first and returns the deepest element containing offset, taking the first
     * match in child order. Both range ends are inclusive, so for a range of 10..20 an offset of
     * 20 matches but 21 does not.
     */
    private TreeElement findElement(int offset, StructureViewTreeElement element) {
        // Nodes passed here hold DocumentSymbolElement values, because getChildren casts every
        // child to that type; the root itself is never passed in.
        DocumentSymbolElement symbolElement = (DocumentSymbolElement) element.getValue();
        TextRange range = symbolElement.getTextRange();
        if (offset < range.getStartOffset() || offset > range.getEndOffset())
            return null;

        for (TreeElement child : element.getChildren()) {
            TreeElement childMatch = findElement(offset, (StructureViewTreeElement) child);
            if (childMatch != null)
                return childMatch;
        }
        return (TreeElement) element;
    }
}
