// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
package org.wso2.lsp4intellij.contributors;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;

import org.jetbrains.annotations.NotNull;
import org.wso2.lsp4intellij.editor.EditorEventManager;
import org.wso2.lsp4intellij.editor.EditorEventManagerBase;

/** Completion in a session file: the session's language server's items, as lookup elements. */
public class LSPCompletionContributor extends CompletionContributor {
    @Override
    public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
        EditorEventManager manager = EditorEventManagerBase.forEditor(parameters.getEditor());
        if (manager != null) {
            result.addAllElements(manager.completion(parameters.getOffset(), result.getPrefixMatcher().getPrefix()));
        }
    }
}
