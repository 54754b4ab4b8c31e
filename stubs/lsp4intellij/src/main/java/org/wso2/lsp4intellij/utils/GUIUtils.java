// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
package org.wso2.lsp4intellij.utils;

import org.wso2.lsp4intellij.contributors.icon.LSPIconProvider;

/** UI helpers shared by the language client. */
public final class GUIUtils {

    /** Icons for completion items and symbols. */
    public static final LSPIconProvider DEFAULT_ICON_PROVIDER = new LSPIconProvider();

    private GUIUtils() {
    }
}
