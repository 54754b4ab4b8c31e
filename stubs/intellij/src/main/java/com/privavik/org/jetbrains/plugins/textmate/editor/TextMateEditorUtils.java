// Stand-in for the relocated TextMate plug-in of the host (part of the IntelliJ Platform stand-in); not its code.
// The stand-in has no TextMate grammars: the only scope of a file is its top scope, "source." and its extension.
package com.privavik.org.jetbrains.plugins.textmate.editor;

import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.vfs.VirtualFile;

/** TextMate helpers for editors. */
public final class TextMateEditorUtils {

    private TextMateEditorUtils() {
    }

    /** The TextMate scope selector at the editor's caret: its file's top scope; null for a file without extension. */
    public static CharSequence getCurrentScopeSelector(EditorEx editor) {
        VirtualFile file = editor.getVirtualFile();
        return file != null && file.getExtension() != null ? "source." + file.getExtension() : null;
    }
}
