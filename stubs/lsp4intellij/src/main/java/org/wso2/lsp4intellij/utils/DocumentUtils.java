// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
package org.wso2.lsp4intellij.utils;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.privavik.eclipse.lsp4j.Position;

/**
 * Conversions between document offsets and LSP positions (zero-based line, and character in UTF-16 units, which are
 * Java chars), computed over the document's text with '\n' as the line separator.
 */
public final class DocumentUtils {

    private DocumentUtils() {
    }

    public static Position offsetToLSPPos(Editor editor, int offset) {
        return offsetToLSPPos(editor.getDocument(), offset);
    }

    /** The offset is clamped to the document; the result is never null. */
    public static Position offsetToLSPPos(Document document, int offset) {
        CharSequence text = document.getText();
        int end = Math.max(0, Math.min(offset, text.length()));
        int line = 0;
        int lineStart = 0;
        for (int i = 0; i < end; i++) {
            if (text.charAt(i) == '\n') {
                line++;
                lineStart = i + 1;
            }
        }
        return new Position(line, end - lineStart);
    }

    /**
     * The offset of the position, or -1 when the position is null or its line is outside the document. A character
     * past the end of its line is clamped to the line end.
     */
    public static int LSPPosToOffset(Document document, Position position) {
        if (position == null || position.getLine() < 0 || position.getCharacter() < 0) {
            return -1;
        }
        CharSequence text = document.getText();
        int lineStart = 0;
        for (int line = 0; line < position.getLine(); line++) {
            int next = indexOf(text, '\n', lineStart);
            if (next < 0) {
                return -1;
            }
            lineStart = next + 1;
        }
        int lineEnd = indexOf(text, '\n', lineStart);
        if (lineEnd < 0) {
            lineEnd = text.length();
        }
        return Math.min(lineStart + position.getCharacter(), lineEnd);
    }

    private static int indexOf(CharSequence text, char c, int from) {
        for (int i = from; i < text.length(); i++) {
            if (text.charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }
}
