// Stand-in for the relocated TextMate plug-in of the host (part of the IntelliJ Platform stand-in); not its code.
// The stand-in has no TextMate grammars, so no text is tokenised into scopes: the scope selector answers with nothing (null).
package com.privavik.org.jetbrains.plugins.textmate.editor;

import com.intellij.openapi.editor.ex.EditorEx;

/** TextMate helpers for editors. */
public final class TextMateEditorUtils {

    private TextMateEditorUtils() {
    }

    /** The TextMate scope selector at the editor's caret, or null when the text there has no scope (always, here). */
    public static CharSequence getCurrentScopeSelector(EditorEx editor) {
        return null;
    }
}
