// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
// Definition, implementations, document symbols, formatting, the hierarchies and commands go to the session's language
// server.
package org.wso2.lsp4intellij.editor;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.privavik.codetogether.idetoide.apis.IClCompletionService;
import com.privavik.codetogether.idetoide.hierarchy.SessionCallHierarchyNodeDescriptor;
import com.privavik.codetogether.idetoide.hierarchy.SessionTypeHierarchyNodeDescriptor;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.test.TestElementProvider;
import com.privavik.codetogether.idetoide.util.ClEditorUtils;
import com.privavik.eclipse.lsp4j.CallHierarchyIncomingCall;
import com.privavik.eclipse.lsp4j.CallHierarchyIncomingCallsParams;
import com.privavik.org.jetbrains.plugins.textmate.psi.TextMateFile;
import com.privavik.eclipse.lsp4j.CallHierarchyItem;
import com.privavik.eclipse.lsp4j.CallHierarchyOutgoingCall;
import com.privavik.eclipse.lsp4j.CallHierarchyOutgoingCallsParams;
import com.privavik.eclipse.lsp4j.CallHierarchyPrepareParams;
import com.privavik.eclipse.lsp4j.Command;
import com.privavik.eclipse.lsp4j.CompletionItem;
import com.privavik.eclipse.lsp4j.CompletionList;
import com.privavik.eclipse.lsp4j.CompletionParams;
import com.privavik.eclipse.lsp4j.Diagnostic;
import com.privavik.eclipse.lsp4j.DocumentSymbol;
import com.privavik.eclipse.lsp4j.Location;
import com.privavik.eclipse.lsp4j.Position;
import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.SymbolInformation;
import com.privavik.eclipse.lsp4j.TextDocumentIdentifier;
import com.privavik.eclipse.lsp4j.TypeHierarchyDirection;
import com.privavik.eclipse.lsp4j.TypeHierarchyItem;
import com.privavik.eclipse.lsp4j.TypeHierarchyParams;
import com.privavik.eclipse.lsp4j.jsonrpc.messages.Either;

import com.privavik.eclipse.lsp4j.DefinitionParams;
import com.privavik.eclipse.lsp4j.DocumentFormattingParams;
import com.privavik.eclipse.lsp4j.DocumentSymbolParams;
import com.privavik.eclipse.lsp4j.ExecuteCommandParams;
import com.privavik.eclipse.lsp4j.ImplementationParams;
import com.privavik.eclipse.lsp4j.FormattingOptions;
import com.privavik.eclipse.lsp4j.services.LanguageServer;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.wso2.lsp4intellij.client.languageserver.wrapper.LanguageServerWrapper;
import org.wso2.lsp4intellij.contributors.LSPLookupElement;
import org.wso2.lsp4intellij.contributors.icon.LSPIconProvider;
import org.wso2.lsp4intellij.contributors.psi.LSPPsiElement;
import org.wso2.lsp4intellij.requests.Timeout;
import org.wso2.lsp4intellij.requests.Timeouts;
import org.wso2.lsp4intellij.utils.DocumentUtils;
import org.wso2.lsp4intellij.utils.FileUtils;
import org.wso2.lsp4intellij.utils.GUIUtils;

/** The language client's side of one open editor of a session document. */
public class EditorEventManager {

    /** Snippet tab stops and placeholders: ${1:text}, ${1}, $1. */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{\\d+:([^{}]*)}|\\$\\{\\d+}|\\$\\d+");

    private final Editor editor;
    private final TextDocumentIdentifier identifier;
    private final LanguageServerWrapper wrapper;
    private volatile boolean open;
    private TestElementProvider tests;
    private final List<RangeHighlighter> highlighters = new ArrayList<>();

    public EditorEventManager(Editor editor, TextDocumentIdentifier identifier, LanguageServerWrapper wrapper) {
        this.editor = editor;
        this.identifier = identifier;
        this.wrapper = wrapper;
    }

    /** Registers this manager for its editor and URI and tells the session's listeners. */
    public synchronized void documentOpened() {
        if (open) {
            return;
        }
        open = true;
        EditorEventManagerBase.register(this);
        // the host's tests of this file, as the PSI file's test elements (gutter run marks)
        tests = new TestElementProvider(wrapper.getSession(), editor);
        PsiFile file = PsiDocumentManager.getInstance(getProject()).getPsiFile(editor.getDocument());
        if (file != null) {
            file.putUserData(TextMateFile.TEST_ELEMENTS, tests::getTestElements);
        }
        EditorEventNotifier.editorOpened(wrapper.getSession().uuid, this);
    }

    /** Removes this manager from the registry and tells the session's listeners. */
    public synchronized void documentClosed() {
        if (!open) {
            return;
        }
        open = false;
        EditorEventManagerBase.unregister(this);
        tests.dispose();
        EditorEventNotifier.editorClosed(wrapper.getSession().uuid, this);
    }

    public boolean isOpen() {
        return open;
    }

    public TextDocumentIdentifier getIdentifier() {
        return identifier;
    }

    public Editor getEditor() {
        return editor;
    }

    public Document getDocument() {
        return editor.getDocument();
    }

    public Project getProject() {
        return wrapper.getProject();
    }

    public LSPIconProvider getIconProvider() {
        return GUIUtils.DEFAULT_ICON_PROVIDER;
    }

    /** The session's completion service once it is available (waiting for it up to the completion timeout), otherwise null. */
    public IClCompletionService getCompletionService() {
        ClSession session = wrapper.getSession();
        if (!session.clientService.isConnected()) {
            return null;
        }
        return request(server -> session.clientService.getService(IClCompletionService.class), Timeout.getTimeouts().get(Timeouts.COMPLETION));
    }

    /** A snippet text with its tab stops removed and its placeholders replaced by their text. */
    public String convertPlaceHolders(String text) {
        return PLACEHOLDER.matcher(text).replaceAll(match -> match.group(1) != null
                ? Matcher.quoteReplacement(match.group(1)) : "");
    }

    /** Opens the location's file with the caret at the start of its range. */
    public void gotoDefinition(Location location) {
        VirtualFile file = FileUtils.virtualFileFromURI(location.getUri());
        if (file == null) {
            return;
        }
        Document document = FileDocumentManager.getInstance().getDocument(file);
        int offset = 0;
        if (document != null && location.getRange() != null) {
            TextRange range = ClEditorUtils.createResolvedRange(location.getUri(), location, document);
            if (range != null) {
                offset = range.getStartOffset();
            }
        }
        new OpenFileDescriptor(getProject(), file, offset).navigate(true);
    }

    /** The server's answer within the timeout (milliseconds), or null when there is none in time. */
    private <T> T request(Function<LanguageServer, CompletableFuture<T>> call, int timeout) {
        try {
            return call.apply(wrapper.getServer()).get(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    /** The first location of the definition at the position, or null. */
    public Location requestDefinition(Position position) {
        Either<List<? extends Location>, ?> answer = request(server -> server.getTextDocumentService()
                .definition(new DefinitionParams(identifier, position)), Timeout.getTimeouts().get(Timeouts.DEFINITION));
        return answer != null && answer.isLeft() && !answer.getLeft().isEmpty() ? answer.getLeft().get(0) : null;
    }

    /** The server's completion items at the offset (after the typed prefix) as lookup elements; those without text dropped. */
    public List<LookupElement> completion(int offset, String prefix) {
        CompletionParams params = new CompletionParams(identifier, DocumentUtils.offsetToLSPPos(editor, offset));
        ClEditorUtils.injectPositionContext(params);
        Either<List<CompletionItem>, CompletionList> answer = request(server -> server.getTextDocumentService().completion(params),
                Timeout.getTimeouts().get(Timeouts.COMPLETION));
        List<CompletionItem> items = answer == null ? List.of() : answer.isLeft() ? answer.getLeft() : answer.getRight().getItems();
        return items.stream().map(item -> new LSPLookupElement(item, prefix, getDocument().createRangeMarker(offset, offset),
                params.getPositionContext(), this).initialize(getIconProvider())).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /** Shows the diagnostics in place of those shown before: a wavy underline over each range, its message as the tooltip. */
    public void diagnostics(List<Diagnostic> diagnostics) {
        MarkupModel model = editor.getMarkupModel();
        highlighters.forEach(model::removeHighlighter);
        highlighters.clear();
        for (Diagnostic diagnostic : diagnostics) {
            RangeHighlighter highlighter = model.addRangeHighlighter(DocumentUtils.LSPPosToOffset(getDocument(), diagnostic.getRange().getStart()),
                    DocumentUtils.LSPPosToOffset(getDocument(), diagnostic.getRange().getEnd()), 5000,
                    new TextAttributes(null, null, Color.RED, EffectType.WAVE_UNDERSCORE, Font.PLAIN), HighlighterTargetArea.EXACT_RANGE);
            highlighter.setErrorStripeTooltip(diagnostic.getMessage());
            highlighters.add(highlighter);
        }
    }

    /** Asks the server to format the document: the host formats its own and its edits come back as the session's edits. */
    public void reformat() {
        request(server -> server.getTextDocumentService().formatting(new DocumentFormattingParams(identifier,
                new FormattingOptions(4, true))), Timeout.getTimeouts().get(Timeouts.FORMATTING));
    }

    /** The implementations at the offset, as elements over their ranges of the session files (none if no answer). */
    public List<PsiElement> implementations(int offset) {
        Either<List<? extends Location>, ?> answer = request(server -> server.getTextDocumentService().implementation(
                new ImplementationParams(identifier, DocumentUtils.offsetToLSPPos(editor, offset))),
                Timeout.getTimeouts().get(Timeouts.DEFINITION));
        List<PsiElement> elements = new ArrayList<>();
        for (Location location : answer != null && answer.isLeft() ? answer.getLeft() : List.<Location>of()) {
            PsiElement element = element(location.getUri(), location.getRange());
            if (element != null) {
                elements.add(element);
            }
        }
        return elements;
    }

    /** An element over the range of a session file, or null when the file has no document. */
    private PsiElement element(String uri, Range range) {
        VirtualFile file = FileUtils.virtualFileFromURI(uri);
        Document document = file != null ? FileDocumentManager.getInstance().getDocument(file) : null;
        if (document == null) {
            return null;
        }
        int start = DocumentUtils.LSPPosToOffset(document, range.getStart());
        int end = DocumentUtils.LSPPosToOffset(document, range.getEnd());
        return new LSPPsiElement(document.getText().substring(start, end), getProject(), start, end,
                PsiManager.getInstance(getProject()).findFile(file));
    }

    /** A call-hierarchy node for the item, over its name in its file (null when that file has no document). */
    private SessionCallHierarchyNodeDescriptor node(CallHierarchyItem item, int usageCount, boolean base) {
        PsiElement element = element(item.getUri(), item.getSelectionRange());
        return element == null ? null : new SessionCallHierarchyNodeDescriptor(getProject(), null, element, item,
                usageCount, getIconProvider().getSymbolIcon(item.getKind()), base);
    }

    /** The type hierarchy at the offset: its base node, the levels the server resolved cached below it; or null. */
    public SessionTypeHierarchyNodeDescriptor typeHierarchy(int offset, TypeHierarchyDirection direction) {
        TypeHierarchyParams params = new TypeHierarchyParams();
        params.setTextDocument(identifier);
        params.setPosition(DocumentUtils.offsetToLSPPos(editor, offset));
        params.setResolve(5);
        params.setDirection(direction);
        TypeHierarchyItem item = request(server -> server.getTextDocumentService().typeHierarchy(params),
                Timeout.getTimeouts().get(Timeouts.REFERENCES));
        return item == null ? null : typeNode(null, item, direction == TypeHierarchyDirection.Parents);
    }

    /** A type-hierarchy node for the item, its parents' or children's nodes attached below it (null without a document). */
    private SessionTypeHierarchyNodeDescriptor typeNode(SessionTypeHierarchyNodeDescriptor parent, TypeHierarchyItem item,
            boolean parents) {
        PsiElement element = element(item.getUri(), item.getSelectionRange());
        if (element == null) {
            return null;
        }
        SessionTypeHierarchyNodeDescriptor node = new SessionTypeHierarchyNodeDescriptor(getProject(), parent, element, item,
                getIconProvider().getSymbolIcon(item.getKind()), parent == null);
        List<TypeHierarchyItem> next = parents ? item.getParents() : item.getChildren();
        if (next != null) {
            next.forEach(i -> typeNode(node, i, parents));
        }
        return node;
    }

    /** The call-hierarchy root at the offset: the server's first prepared item, or null. */
    public SessionCallHierarchyNodeDescriptor prepareCallHierarchy(int offset) {
        CallHierarchyPrepareParams params = new CallHierarchyPrepareParams();
        params.setTextDocument(identifier);
        params.setPosition(DocumentUtils.offsetToLSPPos(editor, offset));
        List<CallHierarchyItem> items = request(server -> server.getTextDocumentService().prepareCallHierarchy(params),
                Timeout.getTimeouts().get(Timeouts.REFERENCES));
        return items == null || items.isEmpty() ? null : node(items.get(0), 0, true);
    }

    /** Callers of the item, or null when the server gives none in time. */
    public List<SessionCallHierarchyNodeDescriptor> callHierarchyIncomingCalls(CallHierarchyItem item) {
        List<CallHierarchyIncomingCall> calls = request(server -> server.getTextDocumentService()
                .callHierarchyIncomingCalls(new CallHierarchyIncomingCallsParams(item)), Timeout.getTimeouts().get(Timeouts.REFERENCES));
        return calls == null ? null : calls.stream().map(c -> node(c.getFrom(), c.getFromRanges().size(), false))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /** Callees of the item, or null when the server gives none in time. */
    public List<SessionCallHierarchyNodeDescriptor> callHierarchyOutgoingCalls(CallHierarchyItem item) {
        List<CallHierarchyOutgoingCall> calls = request(server -> server.getTextDocumentService()
                .callHierarchyOutgoingCalls(new CallHierarchyOutgoingCallsParams(item)), Timeout.getTimeouts().get(Timeouts.REFERENCES));
        return calls == null ? null : calls.stream().map(c -> node(c.getTo(), c.getFromRanges().size(), false))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /** The document's symbols, or null when the server gives none in time. */
    public List<Either<SymbolInformation, DocumentSymbol>> documentSymbol() {
        return request(server -> server.getTextDocumentService().documentSymbol(new DocumentSymbolParams(identifier)),
                Timeout.getTimeouts().get(Timeouts.REFERENCES));
    }

    /** Runs the commands on the language server (its edits come back through the session's editing). */
    public void executeCommands(List<Command> commands) {
        for (Command command : commands) {
            request(server -> server.getWorkspaceService().executeCommand(
                    new ExecuteCommandParams(command.getCommand(), command.getArguments())),
                    Timeout.getTimeouts().get(Timeouts.CODEACTION));
        }
    }

    /** A text edit resolved to document offsets. */
    public static class LSPTextEdit {
        public final String text;
        public final int startOffset;
        public final int endOffset;

        public LSPTextEdit(String text, int startOffset, int endOffset) {
            this.text = text;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
        }
    }
}
