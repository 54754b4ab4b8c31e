// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
package org.wso2.lsp4intellij.client.languageserver.serverdefinition;

/** A language server for files of one extension. */
public class LanguageServerDefinition {

    /** The file extension this definition serves. */
    protected String ext;

    protected LanguageServerDefinition() {
    }

    /** The LSP language id for files of the given extension: the extension itself unless a subclass knows better. */
    public String languageIdFor(String extension) {
        return extension;
    }
}
