// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
package org.wso2.lsp4intellij.requests;

/** The kinds of language-server request that have a timeout, with their default in milliseconds. */
public enum Timeouts {
    CODEACTION(2000),
    COMPLETION(1000),
    DEFINITION(2000),
    FORMATTING(2000),
    HOVER(2000),
    REFERENCES(2000);

    private final int defaultTimeout;

    Timeouts(int defaultTimeout) {
        this.defaultTimeout = defaultTimeout;
    }

    public int getDefaultTimeout() {
        return defaultTimeout;
    }
}
