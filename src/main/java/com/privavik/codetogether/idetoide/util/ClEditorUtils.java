/*
 * Connects editor code to the collaboration session's IClEditingEvents service, adding position or
 * range context to LSP request objects and turning context-bearing ranges back into document
 * offsets. Each public method finds the service from the URI through getService, which maps the
 * URI to its session. getService returns empty when there is no session or the service is not yet
 * available; injection then does nothing and resolvePositionContext yields -1. createResolvedRange
 * prefers the offset resolved from the context and falls back to plain LSP line and character
 * conversion.
 */
package com.privavik.codetogether.idetoide.util;

import com.privavik.codetogether.idetoide.apis.IClEditingEvents;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.session.Session;
import com.privavik.eclipse.lsp4j.CallHierarchyItem;
import com.privavik.eclipse.lsp4j.CodeActionParams;
import com.privavik.eclipse.lsp4j.Location;
import com.privavik.eclipse.lsp4j.PositionContext;
import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.RangeContext;
import com.privavik.eclipse.lsp4j.TextDocumentIdentifier;
import com.privavik.eclipse.lsp4j.TextDocumentPositionParams;
import com.privavik.eclipse.lsp4j.TextEdit;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.wso2.lsp4intellij.utils.DocumentUtils;

public class ClEditorUtils {

    /**
     * The URI comes from the text document identifier when one is present, else from the params'
     * own uri field.
     */
    public static void injectPositionContext(TextDocumentPositionParams position) {
        String uri;
        if (position.getTextDocument() != null) {
            uri = position.getTextDocument().getUri();
        } else {
            uri = position.getUri();
        }

        getService(uri).ifPresent(editing -> editing.injectPositionContext(uri, position));
    }

    public static void injectPositionContext(CodeActionParams actionParams) {
        Range range = actionParams.getRange();
        // Only single-line ranges get a context; a null or multi-line range leaves actionParams
        // unchanged.
        if (range == null || range.getStart().getLine() != range.getEnd().getLine()) {
            return;
        }

        // CodeActionParams cannot go through the position injection directly, so a temporary
        // params object carrying the URI and the range start is injected and its resulting context
        // is copied back.
        TextDocumentPositionParams fakeParams = new TextDocumentPositionParams();

        fakeParams.setTextDocument(new TextDocumentIdentifier(actionParams.getTextDocument().getUri())); // set fake text params
        fakeParams.setPosition(actionParams.getRange().getStart()); // set fake position start

        injectPositionContext(fakeParams); // trigger injection for fake text params

        actionParams.setPositionContext(fakeParams.getPositionContext()); // apply fake params to real action params
    }

    public static void injectRangeContext(CallHierarchyItem item) {
        String uri = item.getUri();

        getService(uri).ifPresent(editing -> editing.injectRangeContext(uri, item));
    }

    @Nullable
    public static TextRange createResolvedRange(String uri, Location location, Document doc) {
        return createResolvedRange(uri, location.getRangeContext(), location.getRange(), doc);
    }

    @Nullable
    public static TextRange createResolvedRange(String uri, TextEdit edit, Document doc) {
        return createResolvedRange(uri, edit.getRangeContext(), edit.getRange(), doc);
    }

    @Nullable
    public static TextRange createResolvedRange(String uri, RangeContext rangeContext, Range range, Document doc) {
        // Start stays -1 when there is no context or the service cannot resolve it, which triggers
        // the offset fallback below.
        int start = -1, end = -1;
        if (rangeContext != null) {
            start = resolvePositionContext(uri, range.getStart().getLine(), rangeContext);
            // The end is derived from the context's length; for example, a resolved start of 120
            // with length 5 gives 120..125.
            end = start + rangeContext.getUnixRangeLength();
        }

        if (start == -1) {
            start = DocumentUtils.LSPPosToOffset(doc, range.getStart());
            end = DocumentUtils.LSPPosToOffset(doc, range.getEnd());
        }

        // A negative start or an end before start yields null instead of a TextRange, so callers
        // must handle null.
        return start >= 0 && end >= start ? new TextRange(start, end) : null;
    }

    public static int resolvePositionContext(String uri, int line, @NotNull PositionContext context) {
        IClEditingEvents editing = getService(uri).orElse(null);
        if (editing == null) {
            return -1;
        }

        return editing.resolvePositionContext(uri, line, context);
    }


    private static Optional<IClEditingEvents> getService(String uri) {
        String sessionId = Session.extractSessionFromUri(uri);

        ClSession session = ClSessionManager.getInstance()
                .getFor(sessionId)
                .orElse(null);

        if (session != null) {
            // getNow(null) returns the service only if it is already available, without waiting
            // for it.
            IClEditingEvents editing = session.clientService.getService(IClEditingEvents.class)
                    .getNow(null);

            if (editing != null) {
                return Optional.of(editing);
            }
        }

        return Optional.empty();
    }
}
