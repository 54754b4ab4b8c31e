// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
// Definition, implementations, document symbols, formatting and commands go to the session's language server; the
// hierarchies are not brought in yet and answer with nothing (null).
package org.wso2.lsp4intellij.editor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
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
import com.privavik.org.jetbrains.plugins.textmate.psi.TextMateFile;
import com.privavik.eclipse.lsp4j.CallHierarchyItem;
import com.privavik.eclipse.lsp4j.Command;
import com.privavik.eclipse.lsp4j.DocumentSymbol;
import com.privavik.eclipse.lsp4j.Location;
import com.privavik.eclipse.lsp4j.Position;
import com.privavik.eclipse.lsp4j.SymbolInformation;
import com.privavik.eclipse.lsp4j.TextDocumentIdentifier;
import com.privavik.eclipse.lsp4j.TypeHierarchyDirection;
import com.privavik.eclipse.lsp4j.jsonrpc.messages.Either;

import com.privavik.eclipse.lsp4j.DefinitionParams;
import com.privavik.eclipse.lsp4j.DocumentFormattingParams;
import com.privavik.eclipse.lsp4j.DocumentSymbolParams;
import com.privavik.eclipse.lsp4j.ExecuteCommandParams;
import com.privavik.eclipse.lsp4j.ImplementationParams;
import com.privavik.eclipse.lsp4j.FormattingOptions;
import com.privavik.eclipse.lsp4j.services.LanguageServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.wso2.lsp4intellij.client.languageserver.wrapper.LanguageServerWrapper;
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

    /** The session's completion service once it is available, otherwise null. */
    public IClCompletionService getCompletionService() {
        ClSession session = wrapper.getSession();
        if (!session.clientService.isConnected()) {
            return null;
        }
        return session.clientService.getService(IClCompletionService.class).getNow(null);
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
            VirtualFile file = FileUtils.virtualFileFromURI(location.getUri());
            Document document = file != null ? FileDocumentManager.getInstance().getDocument(file) : null;
            if (document != null) {
                int start = DocumentUtils.LSPPosToOffset(document, location.getRange().getStart());
                int end = DocumentUtils.LSPPosToOffset(document, location.getRange().getEnd());
                elements.add(new LSPPsiElement(document.getText().substring(start, end), getProject(), start, end,
                        PsiManager.getInstance(getProject()).findFile(file)));
            }
        }
        return elements;
    }

    /** The type hierarchy at the offset. The request path comes with the language-features issue: null. */
    public SessionTypeHierarchyNodeDescriptor typeHierarchy(int offset, TypeHierarchyDirection direction) {
        return null;
    }

    /** The call-hierarchy root at the offset. The request path comes with the language-features issue: null. */
    public SessionCallHierarchyNodeDescriptor prepareCallHierarchy(int offset) {
        return null;
    }

    /** Callers of the item. The request path comes with the language-features issue: null. */
    public List<SessionCallHierarchyNodeDescriptor> callHierarchyIncomingCalls(CallHierarchyItem item) {
        return null;
    }

    /** Callees of the item. The request path comes with the language-features issue: null. */
    public List<SessionCallHierarchyNodeDescriptor> callHierarchyOutgoingCalls(CallHierarchyItem item) {
        return null;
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
