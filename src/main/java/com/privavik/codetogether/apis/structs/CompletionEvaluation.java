package com.privavik.codetogether.apis.structs;

import com.privavik.eclipse.lsp4j.TextEdit;

/**
 * callback data for the code completion items implemented with language servers
 */
public class CompletionEvaluation {
    /**
     * Edits applied when a completion item is evaluated through a callback.
     */
    public TextEdit textEdit;
    public TextEdit[] additionalTextEdits;
}
