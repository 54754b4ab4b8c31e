// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// There is no parsing here: a language's definition only says which PsiFile class stands for its files.
package com.intellij.lang;

import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public interface ParserDefinition {
	@NotNull
	PsiFile createFile(@NotNull FileViewProvider viewProvider);
}
