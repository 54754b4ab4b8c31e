// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
package org.wso2.lsp4intellij.client.languageserver.requestmanager;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.privavik.eclipse.lsp4j.Diagnostic;
import com.privavik.eclipse.lsp4j.Position;
import com.privavik.eclipse.lsp4j.PublishDiagnosticsParams;
import com.privavik.eclipse.lsp4j.SymbolInformation;
import com.privavik.eclipse.lsp4j.WorkspaceSymbolParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import org.wso2.lsp4intellij.client.languageserver.wrapper.LanguageServerWrapper;
import org.wso2.lsp4intellij.editor.EditorEventManager;
import org.wso2.lsp4intellij.editor.EditorEventManagerBase;

/** The requests and notifications between the language client and the session's language server. */
public class RequestManager {

    private final LanguageServerWrapper wrapper;

    public RequestManager(LanguageServerWrapper wrapper) {
        this.wrapper = wrapper;
    }

    /** Each editor's diagnostic marks, replaced by the next diagnostics published for its document. */
    private static final Map<Editor, List<RangeHighlighter>> MARKS = new WeakHashMap<>();

    /** Diagnostics for one document: marked in its open editor, each with its message as tooltip. */
    public void publishDiagnostics(PublishDiagnosticsParams params) {
        EditorEventManager manager = EditorEventManagerBase.forUri(params.getUri());
        if (manager == null) {
            return;
        }
        ApplicationManager.getApplication().invokeLater(() -> {
            Editor editor = manager.getEditor();
            Document document = editor.getDocument();
            List<RangeHighlighter> marks = MARKS.computeIfAbsent(editor, e -> new ArrayList<>());
            marks.forEach(editor.getMarkupModel()::removeHighlighter);
            marks.clear();
            for (Diagnostic diagnostic : params.getDiagnostics()) {
                Position start = diagnostic.getRange().getStart();
                Position end = diagnostic.getRange().getEnd();
                RangeHighlighter mark = editor.getMarkupModel().addRangeHighlighter(
                        document.getLineStartOffset(start.getLine()) + start.getCharacter(),
                        document.getLineStartOffset(end.getLine()) + end.getCharacter(), 5000, null,
                        HighlighterTargetArea.EXACT_RANGE);
                mark.setErrorStripeTooltip(diagnostic.getMessage());
                marks.add(mark);
            }
        });
    }

    /** The workspace symbols matching the query, from the session's language server. */
    public CompletableFuture<List<? extends SymbolInformation>> symbol(WorkspaceSymbolParams params) {
        try {
            return wrapper.getServer().getWorkspaceService().symbol(params);
        } catch (java.io.IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
