package com.privavik.codetogether.idetoide.formatting;

import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;

/**
 * Indentation helpers for the TextMate-based session files: the editor's tab settings, and
 * rewriting an indentation with them.
 */
public class IndentUtils {

    private IndentUtils() {
    }

    /**
     * The tab size and spaces-or-tabs choice of the code style of the editor's file; the IDE's
     * default settings when the editor has no project or file. A tab size below 1 counts as 1.
     */
    public static TabSpacesInfo getTabSpaces(Editor editor) {
        CommonCodeStyleSettings.IndentOptions options = null;
        Project project = editor.getProject();
        Document document = editor.getDocument();
        if (project != null && document != null) {
            PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(document);
            if (file != null) {
                options = CodeStyle.getIndentOptions(file);
            }
        }
        if (options == null) {
            options = CodeStyleSettings.getDefaults().OTHER_INDENT_OPTIONS;
        }
        // Tab size is clamped to at least 1. insertSpaces is the inverse of the IDE's
        // tab-character flag.
        return new TabSpacesInfo(Math.max(1, options.TAB_SIZE), !options.USE_TAB_CHARACTER);
    }

    /**
     * Rewrites the leading white space of the text with the given settings, keeping the rest: the
     * white space is measured in columns (a tab counting tabSize) and rebuilt as spaces, or as tabs
     * plus the remaining spaces. For example "\t  x" with tab size 4 gives "      x" with spaces and
     * "\t  x" with tabs.
     */
    public static String normalizeIndentation(String indent, int tabSize, boolean insertSpaces) {
        // Keeps the division and remainder below from dividing by zero.
        int size = Math.max(1, tabSize);
        int end = 0;
        // Only spaces and tabs count as indentation; any other white space stays with the rest of
        // the text.
        while (end < indent.length() && (indent.charAt(end) == ' ' || indent.charAt(end) == '\t')) {
            end++;
        }

        int columns = 0;
        for (int i = 0; i < end; i++) {
            // A tab always adds the full tab size rather than advancing to the next tab stop. For
            // example, " \t" with size 4 counts as 5 columns.
            columns += indent.charAt(i) == '\t' ? size : 1;
        }

        StringBuilder result = new StringBuilder(columns + indent.length() - end);
        if (!insertSpaces) {
            // With 6 columns and size 4, this gives one tab followed by 2 spaces.
            for (int i = 0; i < columns / size; i++) {
                result.append('\t');
            }
            columns = columns % size;
        }
        for (int i = 0; i < columns; i++) {
            result.append(' ');
        }
        result.append(indent, end, indent.length());
        return result.toString();
    }
}
