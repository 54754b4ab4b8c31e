// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
// A plain element over a range of a file's text (no language engine behind it).
package org.wso2.lsp4intellij.contributors.psi;

import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;

import javax.swing.Icon;

/** A named range [start, end) of a file, navigable to its start; it has no children and no siblings. */
public class LSPPsiElement extends UserDataHolderBase implements PsiNameIdentifierOwner, NavigatablePsiElement {

    private final String name;
    private final Project project;
    private final int start;
    private final int end;
    /** The containing file; subclasses may resolve it later. */
    protected PsiFile file;

    public LSPPsiElement(String name, Project project, int start, int end, PsiFile file) {
        this.name = name;
        this.project = project;
        this.start = start;
        this.end = end;
        this.file = file;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The element is its own name identifier. */
    @Override
    public PsiElement getNameIdentifier() {
        return this;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public PsiFile getContainingFile() {
        return file;
    }

    @Override
    public PsiElement getParent() {
        return getContainingFile();
    }

    @Override
    public PsiElement getNextSibling() {
        return null;
    }

    @Override
    public PsiElement getPrevSibling() {
        return null;
    }

    @Override
    public TextRange getTextRange() {
        return new TextRange(start, end);
    }

    @Override
    public int getStartOffsetInParent() {
        return start;
    }

    @Override
    public int getTextLength() {
        return end - start;
    }

    @Override
    public int getTextOffset() {
        return start;
    }

    /** Opens the containing file with the caret at the element's start. */
    @Override
    public void navigate(boolean requestFocus) {
        PsiFile containingFile = getContainingFile();
        VirtualFile virtualFile = containingFile != null ? containingFile.getVirtualFile() : null;
        if (virtualFile != null) {
            new OpenFileDescriptor(getProject(), virtualFile, Math.max(0, getTextOffset())).navigate(requestFocus);
        }
    }

    @Override
    public boolean canNavigate() {
        PsiFile containingFile = getContainingFile();
        return containingFile != null && containingFile.getVirtualFile() != null;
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
                PsiFile containingFile = getContainingFile();
                return containingFile != null ? containingFile.getName() : null;
            }

            @Override
            public Icon getIcon(boolean unused) {
                return null;
            }
        };
    }

    @Override
    public String toString() {
        return "LSPPsiElement(" + name + ")";
    }
}
