// Stand-in for the relocated TextMate plug-in of the host (part of the IntelliJ Platform stand-in); not its code.
// No grammar parses the text: the file's PSI is the plain text-backed PsiFile of the stand-in. When test elements are
// attached (TEST_ELEMENTS, by the participant's language client), they are the file's children, chained as siblings.
package com.privavik.org.jetbrains.plugins.textmate.psi;

import com.intellij.openapi.util.Key;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.PsiFileImpl;

import java.util.function.Supplier;

/** The PSI file of a CTLanguage file. */
public class TextMateFile extends PsiFileImpl {
    public static final Key<Supplier<PsiElement[]>> TEST_ELEMENTS = Key.create("TEST_ELEMENTS");

    public TextMateFile(FileViewProvider viewProvider) {
        super(viewProvider);
    }

    private PsiElement[] testElements() {
        Supplier<PsiElement[]> tests = getUserData(TEST_ELEMENTS);
        return tests == null ? PsiElement.EMPTY_ARRAY : tests.get();
    }

    @Override
    public PsiElement[] getChildren() {
        PsiElement[] tests = testElements();
        return tests.length > 0 ? tests : super.getChildren();
    }

    @Override
    public PsiElement getFirstChild() {
        PsiElement[] tests = testElements();
        return tests.length > 0 ? tests[0] : super.getFirstChild();
    }

    @Override
    public String toString() {
        return "TextMateFile:" + getName();
    }
}
