// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
// The stand-in has no icon set for completion and symbol kinds: both lookups answer null, and the callers fall back to
// no icon or to the text-file icon.
package org.wso2.lsp4intellij.contributors.icon;

import com.privavik.eclipse.lsp4j.CompletionItemKind;
import com.privavik.eclipse.lsp4j.SymbolKind;

import javax.swing.Icon;

/** Icons for completion-item kinds and symbol kinds. */
public class LSPIconProvider {

    /** No icon per completion kind in this replacement (null). */
    public Icon getCompletionIcon(CompletionItemKind kind) {
        return null;
    }

    /** No icon per symbol kind in this replacement (null). */
    public Icon getSymbolIcon(SymbolKind kind) {
        return null;
    }
}
