/*
 * Serves language-feature requests for a session by handing each request to a per-feature handler
 * object built once in the constructor. Each request method creates an empty future, passes it
 * with the params to the matching handler and returns it at once, leaving the handler to complete
 * it later. Definition, references, hover and completion first pass their params through
 * EditorUtils.resolvePositionContext. All handlers share the one Session, and one handler serves
 * both code actions and command execution. Rename works only when CapabilityUtils reported support
 * at construction; otherwise rename requests complete with null.
 */
package com.privavik.codetogether.binding;

import com.privavik.codetogether.apis.structs.CompletionEvaluation;
import com.privavik.codetogether.binding.handler.CallHierarchyHandler;
import com.privavik.codetogether.binding.handler.CodeActionHandler;
import com.privavik.codetogether.binding.handler.CompletionHandler;
import com.privavik.codetogether.binding.handler.DefinitionHandler;
import com.privavik.codetogether.binding.handler.DocumentSymbolHandler;
import com.privavik.codetogether.binding.handler.FormatDocumentHandler;
import com.privavik.codetogether.binding.handler.HoverHandler;
import com.privavik.codetogether.binding.handler.ImplementationHandler;
import com.privavik.codetogether.binding.handler.PrepareRenameHandler;
import com.privavik.codetogether.binding.handler.ReferencesHandler;
import com.privavik.codetogether.binding.handler.RenameHandler;
import com.privavik.codetogether.binding.handler.TypeHierarchyHandler;
import com.privavik.codetogether.binding.handler.WorkspaceSymbolHandler;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.util.CapabilityUtils;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.eclipse.lsp4j.CallHierarchyIncomingCall;
import com.privavik.eclipse.lsp4j.CallHierarchyIncomingCallsParams;
import com.privavik.eclipse.lsp4j.CallHierarchyItem;
import com.privavik.eclipse.lsp4j.CallHierarchyOutgoingCall;
import com.privavik.eclipse.lsp4j.CallHierarchyOutgoingCallsParams;
import com.privavik.eclipse.lsp4j.CallHierarchyPrepareParams;
import com.privavik.eclipse.lsp4j.CodeAction;
import com.privavik.eclipse.lsp4j.CodeActionParams;
import com.privavik.eclipse.lsp4j.Command;
import com.privavik.eclipse.lsp4j.CompletionItem;
import com.privavik.eclipse.lsp4j.CompletionList;
import com.privavik.eclipse.lsp4j.CompletionParams;
import com.privavik.eclipse.lsp4j.DefinitionParams;
import com.privavik.eclipse.lsp4j.DocumentFormattingParams;
import com.privavik.eclipse.lsp4j.DocumentSymbol;
import com.privavik.eclipse.lsp4j.DocumentSymbolParams;
import com.privavik.eclipse.lsp4j.ExecuteCommandParams;
import com.privavik.eclipse.lsp4j.Hover;
import com.privavik.eclipse.lsp4j.HoverParams;
import com.privavik.eclipse.lsp4j.ImplementationParams;
import com.privavik.eclipse.lsp4j.Location;
import com.privavik.eclipse.lsp4j.LocationLink;
import com.privavik.eclipse.lsp4j.Position;
import com.privavik.eclipse.lsp4j.PrepareRenameParams;
import com.privavik.eclipse.lsp4j.PrepareRenameResult;
import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.ReferenceParams;
import com.privavik.eclipse.lsp4j.RenameParams;
import com.privavik.eclipse.lsp4j.SymbolInformation;
import com.privavik.eclipse.lsp4j.TextDocumentIdentifier;
import com.privavik.eclipse.lsp4j.TextEdit;
import com.privavik.eclipse.lsp4j.TypeHierarchyItem;
import com.privavik.eclipse.lsp4j.TypeHierarchyParams;
import com.privavik.eclipse.lsp4j.WorkspaceEdit;
import com.privavik.eclipse.lsp4j.WorkspaceSymbolParams;
import com.privavik.eclipse.lsp4j.jsonrpc.messages.Either;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Accepts every document and answers requests by delegation alone; besides handlers.rename, the
 * only requests it answers itself are shutdown, completionAboutToBeInserted and
 * hideCompletionPopup.
 */
public class IntelliJLanguageHandler implements IDelegateLanguageHandler {

    /**
     * One handler per request kind; all are final and created in the constructor, so every request
     * in this object's life reuses the same instances.
     */
    private final CompletionHandler completionHandler;
    private final DefinitionHandler definitionHandler;
    private final DocumentSymbolHandler documentSymbolHandler;
    private final HoverHandler hoverHandler;
    private final ReferencesHandler referencesHandler;
    private final FormatDocumentHandler formatDocumentHandler;
    /**
     * Also receives executeCommand requests, so command execution and code-action listing share
     * this handler's state.
     */
    private final CodeActionHandler codeActionHandler;
    private final TypeHierarchyHandler typeHierarchyHandler;
    private final ImplementationHandler implementationHandler;
    private final CallHierarchyHandler callHierarchyHandler;
    private final WorkspaceSymbolHandler workspaceSymbolHandler;
    private final PrepareRenameHandler prepareRenameHandler;
    /**
     * Null when rename was reported unsupported at construction; rename() must check for null
     * before use.
     */
    private final RenameHandler renameHandler;


    /**
     * Every handler is given the same session, so they all work against the same project and
     * modules.
     */
    public IntelliJLanguageHandler(Session session) {
        this.completionHandler = new CompletionHandler(session);
        this.definitionHandler = new DefinitionHandler(session);
        this.documentSymbolHandler = new DocumentSymbolHandler(session);
        this.hoverHandler = new HoverHandler(session);
        this.referencesHandler = new ReferencesHandler(session);
        this.formatDocumentHandler = new FormatDocumentHandler(session);
        this.codeActionHandler = new CodeActionHandler(session);
        this.typeHierarchyHandler = new TypeHierarchyHandler(session);
        this.implementationHandler = new ImplementationHandler(session);
        this.callHierarchyHandler = new CallHierarchyHandler(session);
        this.workspaceSymbolHandler = new WorkspaceSymbolHandler(session);
        this.prepareRenameHandler = new PrepareRenameHandler(session);
        // The capability is read only here, so rename support is fixed for the lifetime of this
        // object even if it changes later.
        this.renameHandler = CapabilityUtils.isRenameSupported() ? new RenameHandler(session) : null;
    }

    @Override
    public boolean handles(TextDocumentIdentifier document) {
        // Returns true without looking at the identifier, so any document, including one unknown
        // to the session, is accepted.
        return true;
    }

    @Override
    public CompletableFuture<Object> shutdown() {
        // Completes at once with null; no handler is asked to stop or release anything.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> documentSymbol(
            DocumentSymbolParams params) {
        // The future goes back to the caller unfinished; the handler completes it, and the
        // AbstractHandler task helpers complete it with null if the handler's work fails or leaves
        // it open.
        CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> result = new CompletableFuture<>();
        this.documentSymbolHandler.documentSymbol(params, result);
        return result;
    }

    @Override
    public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> definition(
            DefinitionParams params) {
        CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> result = new CompletableFuture<>();
        // Runs before delegation so the handler receives params already processed by EditorUtils;
        // documentSymbol, formatting, implementation and the hierarchy requests skip this step.
        EditorUtils.resolvePositionContext(params);
        this.definitionHandler.definition(params, result);
        return result;
    }

    @Override
    public CompletableFuture<List<? extends Location>> references(ReferenceParams params) {
        CompletableFuture<List<? extends Location>> result =  new CompletableFuture<>();
        // Same pre-step as definition, done before the handler reads the position.
        EditorUtils.resolvePositionContext(params);
        this.referencesHandler.references(params, result);
        return result;
    }

    @Override
    public CompletableFuture<Hover> hover(HoverParams params) {
        CompletableFuture<Hover> result = new CompletableFuture<>();
        // Same pre-step as definition, done before the handler reads the position.
        EditorUtils.resolvePositionContext(params);
        this.hoverHandler.hover(params, result);
        return result;
    }

    @Override
    public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(CompletionParams params) {
        CompletableFuture<Either<List<CompletionItem>, CompletionList>> result = new CompletableFuture<>();
        // Same pre-step as definition, done before the handler reads the position.
        EditorUtils.resolvePositionContext(params);
        this.completionHandler.completion(params, result);
        return result;
    }

    @Override
    public CompletableFuture<List<? extends TextEdit>> formatting(DocumentFormattingParams params) {
        CompletableFuture<List<? extends TextEdit>> result = new CompletableFuture<>();
        // Whole-document formatting needs no position, so no position pre-step is taken here.
        this.formatDocumentHandler.formatting(params, result);
        return result;
    }

    @Override
    public CompletableFuture<List<Either<Command, CodeAction>>> codeAction(CodeActionParams params) {
        CompletableFuture<List<Either<Command, CodeAction>>> result = new CompletableFuture<>();
        this.codeActionHandler.codeAction(params, result);
        return result;
    }

    @Override
    public CompletableFuture<Object> executeCommand(ExecuteCommandParams params) {
        CompletableFuture<Object> result = new CompletableFuture<>();
        // Routed to the code action handler rather than a handler of its own.
        this.codeActionHandler.executeCommand(params, result);
        return result;
    }

    @Override
    public CompletableFuture<TypeHierarchyItem> typeHierarchy(TypeHierarchyParams params) {
        CompletableFuture<TypeHierarchyItem> result = new CompletableFuture<>();
        this.typeHierarchyHandler.typeHierarchy(params, result);
        return result;
    }

    @Override
    public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> implementation(ImplementationParams params) {
        CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> result = new CompletableFuture<>();
        // Unlike definition, the params go to the handler without the position pre-step.
        this.implementationHandler.implementation(params, result);
        return result;
    }

    @Override
    public CompletableFuture<List<CallHierarchyItem>> prepareCallHierarchy(CallHierarchyPrepareParams params) {
        CompletableFuture<List<CallHierarchyItem>> result = new CompletableFuture<>();
        // Preparing, incoming and outgoing calls all go to the one call hierarchy handler.
        this.callHierarchyHandler.prepareCallHierarchy(params, result);
        return result;
    }

    @Override
    public CompletableFuture<List<CallHierarchyIncomingCall>> callHierarchyIncomingCalls(CallHierarchyIncomingCallsParams params) {
        CompletableFuture<List<CallHierarchyIncomingCall>> result = new CompletableFuture<>();
        this.callHierarchyHandler.callHierarchyIncomingCalls(params, result);
        return result;
    }

    @Override
    public CompletableFuture<List<CallHierarchyOutgoingCall>> callHierarchyOutgoingCalls(CallHierarchyOutgoingCallsParams params) {
        CompletableFuture<List<CallHierarchyOutgoingCall>> result = new CompletableFuture<>();
        this.callHierarchyHandler.callHierarchyOutgoingCalls(params, result);
        return result;
    }

    @Override
    public CompletableFuture<List<? extends SymbolInformation>> symbol(WorkspaceSymbolParams params) {
        CompletableFuture<List<? extends SymbolInformation>> result = new CompletableFuture<>();
        this.workspaceSymbolHandler.symbol(params, result);
        return result;
    }

    @Override
    public CompletableFuture<Either<Range, PrepareRenameResult>> prepareRename(PrepareRenameParams params) {
        CompletableFuture<Either<Range, PrepareRenameResult>> result = new CompletableFuture<>();
        // Prepare-rename is always delegated, even when rename itself is unsupported and rename()
        // will return null.
        this.prepareRenameHandler.prepareRename(params, result);
        return result;
    }

    @Override
    public CompletableFuture<WorkspaceEdit> rename(RenameParams params) {
        CompletableFuture<WorkspaceEdit> result = new CompletableFuture<>();
        // Null exactly when rename support was off at construction.
        if (this.renameHandler != null) {
            this.renameHandler.rename(params, result);
        } else {
            // A null result means no edit is applied.
            result.complete(null);
        }
        return result;
    }

    /**
     * Ignores all arguments and answers at once with a null evaluation.
     */
    @Override
    public CompletableFuture<CompletionEvaluation> completionAboutToBeInserted(
            TextDocumentIdentifier document, Position p, String id) {
        // not implemented
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Does nothing with the document; no popup state is tracked here.
     */
    @Override
    public void hideCompletionPopup(TextDocumentIdentifier document) {
        // not implemented
    }
}
