/*
 * Contract for a handler that serves language requests for the documents it claims, mirroring the
 * LSP text-document and workspace calls that DelegateLanguageServer forwards. The server calls
 * handles() first and then passes the params unchanged, with two exceptions. Completion positions
 * have already been moved past the trigger character, and command arguments have already been
 * decrypted in end-to-end mode. Each request returns a CompletableFuture, so a handler may answer
 * asynchronously.
 */
package com.privavik.codetogether.binding;

import com.privavik.codetogether.apis.structs.CompletionEvaluation;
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

@SuppressWarnings("restriction")
public interface IDelegateLanguageHandler {
	
	/**
	 * Decides routing: a document's requests go to the first handler that returns true, so
	 * overlapping claims are settled by registration order.
	 */
	boolean handles(TextDocumentIdentifier id);

	/**
	 * DelegateLanguageServer's own shutdown completes without calling this.
	 */
	CompletableFuture<Object> shutdown();

	CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> documentSymbol(DocumentSymbolParams params);

	CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> definition(DefinitionParams params);

	CompletableFuture<List<? extends Location>> references(ReferenceParams params);

	CompletableFuture<Hover> hover(HoverParams params);

	/**
	 * Called only when the edit mode is not HOST_ONLY, and for a '<' trigger only on .xml, .html,
	 * .xhtml or .jsp files.
	 */
	CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(CompletionParams params);

	/**
	 * Like completion, this method, codeAction, executeCommand and rename are reached only when
	 * the connection's edit mode is not HOST_ONLY.
	 */
	CompletableFuture<List<? extends TextEdit>> formatting(DocumentFormattingParams params);

	CompletableFuture<List<Either<Command, CodeAction>>> codeAction(CodeActionParams params);

	/**
	 * A call outside LSP that receives the target document, the insertion position and a data
	 * string, and completes with a CompletionEvaluation.
	 */
	CompletableFuture<CompletionEvaluation> completionAboutToBeInserted(TextDocumentIdentifier doc, Position position, String data);

	/**
	 * Called for the document whose completion popup should be hidden; it returns nothing, so the
	 * caller cannot learn whether a popup existed.
	 */
	void hideCompletionPopup(TextDocumentIdentifier doc);

	/**
	 * The first argument is the document URI as a plain String, already decrypted when the
	 * connection is end-to-end.
	 */
	CompletableFuture<Object> executeCommand(ExecuteCommandParams params);
	
	CompletableFuture<TypeHierarchyItem> typeHierarchy(TypeHierarchyParams params);

	CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> implementation(ImplementationParams params);

	CompletableFuture<List<CallHierarchyItem>> prepareCallHierarchy(CallHierarchyPrepareParams params);

	/**
	 * The server routes this and outgoing calls by the call-hierarchy item's URI, since these
	 * params carry no text document.
	 */
	CompletableFuture<List<CallHierarchyIncomingCall>> callHierarchyIncomingCalls(CallHierarchyIncomingCallsParams params);

	CompletableFuture<List<CallHierarchyOutgoingCall>> callHierarchyOutgoingCalls(CallHierarchyOutgoingCallsParams params);

	/**
	 * The only request with no document: the server always sends it to the first registered
	 * handler without calling handles().
	 */
	CompletableFuture<List<? extends SymbolInformation>> symbol(WorkspaceSymbolParams params);

	CompletableFuture<Either<Range, PrepareRenameResult>> prepareRename(PrepareRenameParams params);

	/**
	 * A null result is also what the server returns when the user lacks edit rights or no handler
	 * matches.
	 */
	CompletableFuture<WorkspaceEdit> rename(RenameParams params);

}
