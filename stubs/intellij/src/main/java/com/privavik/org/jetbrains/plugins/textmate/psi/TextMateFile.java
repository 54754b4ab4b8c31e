// Stand-in for the relocated TextMate plug-in of the host (part of the IntelliJ Platform stand-in); not its code.
// No grammar parses the text: the file's PSI is the plain text-backed PsiFile of the stand-in.
package com.privavik.org.jetbrains.plugins.textmate.psi;

import com.intellij.psi.FileViewProvider;
import com.intellij.psi.impl.source.PsiFileImpl;

/** The PSI file of a CTLanguage file. */
public class TextMateFile extends PsiFileImpl {

    public TextMateFile(FileViewProvider viewProvider) {
        super(viewProvider);
    }

    @Override
    public String toString() {
        return "TextMateFile:" + getName();
    }
}
