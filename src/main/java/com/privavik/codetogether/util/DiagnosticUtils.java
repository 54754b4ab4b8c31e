/*
 * Converts IntelliJ highlight and code-smell results into Diagnostic objects with zero-based line
 * and column positions, tagged with the "intellij" source. Only ERROR and WARNING severities pass
 * isSupported. Any other severity, or any exception while reading offsets, yields an empty
 * Optional rather than an error.
 */
package com.privavik.codetogether.util;

import com.privavik.codetogether.apis.structs.Diagnostic;
import com.privavik.eclipse.lsp4j.Position;
import com.privavik.eclipse.lsp4j.Range;
import com.intellij.codeInsight.CodeSmellInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Document;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class DiagnosticUtils {

    public static final String SOURCE = "intellij";
    public static final int WARNINGS_LIMIT = 250;

    private DiagnosticUtils() {
    }

    public static Optional<Diagnostic> createFrom(@NotNull HighlightInfo info, @NotNull Document doc) {
        try {
            Diagnostic diagnostic = new Diagnostic();

            HighlightSeverity severity = info.getSeverity();
            if (! isSupported(severity)) {
                return Optional.empty();
            }

            // Each column is the offset minus the start offset of its line: offset 107 on a line
            // starting at 100 gives column 7.
            int startOffset = info.startOffset;
            int startLine = doc.getLineNumber(startOffset);
            int startColumn = startOffset - doc.getLineStartOffset(startLine);

            int endOffset = info.endOffset;
            int endLine = doc.getLineNumber(endOffset);
            int endColumn = endOffset - doc.getLineStartOffset(endLine);

            Position start = new Position(startLine, startColumn);
            Position end = new Position(endLine, endColumn);
            diagnostic.range = new Range(start, end);
            diagnostic.source = SOURCE;
            diagnostic.message = info.getDescription();
            int mappedSeverity = mapSeverity(severity);
            diagnostic.severity = mappedSeverity;
            return Optional.of(diagnostic);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    public static Optional<Diagnostic> createFrom(@NotNull CodeSmellInfo info) {
        try {
            HighlightSeverity severity = info.getSeverity();
            if (! isSupported(severity)) {
                return Optional.empty();
            }

            // The start comes straight from the info's own line and column, while the end is
            // derived from the text range's end offset the same way as in the HighlightInfo
            // overload.
            int endOffset = info.getTextRange().getEndOffset();
            Document document = info.getDocument();
            int endLine = document.getLineNumber(endOffset);
            int endColumn =  endOffset - document.getLineStartOffset(endLine);

            Position end = new Position(endLine, endColumn);
            Position start = new Position(info.getStartLine(), info.getStartColumn());

            Diagnostic diagnostic = new Diagnostic();
            diagnostic.range = new Range(start, end);
            diagnostic.source = SOURCE;
            diagnostic.message = info.getDescription();

            int mappedSeverity = mapSeverity(severity);
            diagnostic.severity = mappedSeverity;

            return Optional.of(diagnostic);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Shared filter for both createFrom overloads, by equality with ERROR or WARNING only, so
     * INFO, weak warnings and null all return false.
     */
    public static boolean isSupported(HighlightSeverity severity) {
        return HighlightSeverity.ERROR.equals(severity) || HighlightSeverity.WARNING.equals(severity);
    }

    private static int mapSeverity(HighlightSeverity severity) {
        // Defaults to SEV_INFO, but because createFrom filters with isSupported first, it only
        // ever receives SEV_ERROR or SEV_WARNING from here.
        int mappedSeverity = Diagnostic.SEV_INFO;
        if (HighlightSeverity.ERROR.equals(severity)) {
            mappedSeverity = Diagnostic.SEV_ERROR;
        } else if (HighlightSeverity.WARNING.equals(severity)) {
            mappedSeverity = Diagnostic.SEV_WARNING;
        }
        return mappedSeverity;
    }
}
