/*
 * Acts as the language server that the user side talks to. Each document request goes to the first
 * registered IDelegateLanguageHandler whose handles() accepts the request's document. The
 * constructor registers a single handler built from the Session, so routing comes down to whether
 * that handler accepts the document. Requests that can change code (completion, formatting, code
 * actions, commands and rename) are answered with empty or null results when the connection's edit
 * mode is HOST_ONLY. When no handler matches, most methods return an empty list or null rather
 * than failing. Lifecycle and configuration notifications are accepted and ignored.
 */
package com.privavik.codetogether.binding;

import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.structs.CompletionEvaluation;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.ui.SessionPermissions;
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
import com.privavik.eclipse.lsp4j.DidChangeConfigurationParams;
import com.privavik.eclipse.lsp4j.DidChangeTextDocumentParams;
import com.privavik.eclipse.lsp4j.DidChangeWatchedFilesParams;
import com.privavik.eclipse.lsp4j.DidCloseTextDocumentParams;
import com.privavik.eclipse.lsp4j.DidOpenTextDocumentParams;
import com.privavik.eclipse.lsp4j.DidSaveTextDocumentParams;
import com.privavik.eclipse.lsp4j.DocumentFormattingParams;
import com.privavik.eclipse.lsp4j.DocumentHighlight;
import com.privavik.eclipse.lsp4j.DocumentHighlightParams;
import com.privavik.eclipse.lsp4j.DocumentSymbol;
import com.privavik.eclipse.lsp4j.DocumentSymbolParams;
import com.privavik.eclipse.lsp4j.ExecuteCommandParams;
import com.privavik.eclipse.lsp4j.Hover;
import com.privavik.eclipse.lsp4j.HoverParams;
import com.privavik.eclipse.lsp4j.ImplementationParams;
import com.privavik.eclipse.lsp4j.InitializeParams;
import com.privavik.eclipse.lsp4j.InitializeResult;
import com.privavik.eclipse.lsp4j.Location;
import com.privavik.eclipse.lsp4j.LocationLink;
import com.privavik.eclipse.lsp4j.Position;
import com.privavik.eclipse.lsp4j.PrepareRenameParams;
import com.privavik.eclipse.lsp4j.PrepareRenameResult;
import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.ReferenceParams;
import com.privavik.eclipse.lsp4j.RenameParams;
import com.privavik.eclipse.lsp4j.ServerCapabilities;
import com.privavik.eclipse.lsp4j.SymbolInformation;
import com.privavik.eclipse.lsp4j.TextDocumentIdentifier;
import com.privavik.eclipse.lsp4j.TextEdit;
import com.privavik.eclipse.lsp4j.TypeHierarchyItem;
import com.privavik.eclipse.lsp4j.TypeHierarchyParams;
import com.privavik.eclipse.lsp4j.WorkspaceEdit;
import com.privavik.eclipse.lsp4j.WorkspaceSymbolParams;
import com.privavik.eclipse.lsp4j.jsonrpc.messages.Either;
import com.privavik.eclipse.lsp4j.services.LanguageServer;
import com.privavik.eclipse.lsp4j.services.TextDocumentService;
import com.privavik.eclipse.lsp4j.services.WorkspaceService;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * user-side visible language server. languageServer methods called on this
 * object are forwarded to the delegate handler that handles the document.
 */
@SuppressWarnings("restriction")
public class DelegateLanguageServer implements LanguageServer, TextDocumentService, WorkspaceService {

	/**
	 * Supplies the edit permissions, the end-to-end flag and the encrypt/decrypt calls used below.
	 */
	private final IBackendConnection connection;
	/**
	 * Handlers are tried in insertion order by findDelegate, and symbol() reads index 0 directly.
	 */
	private final List<IDelegateLanguageHandler> delegates;

	/**
	 * Registers one handler for the given session; nothing in this class adds or removes handlers
	 * afterwards.
	 */
	public DelegateLanguageServer(Session session, IBackendConnection connection) {
		delegates = new ArrayList<>();
		delegates.add(new IntelliJLanguageHandler(session));
		this.connection = connection;
	}

	/**
	 * Scans the handlers in order and returns the first that claims the document, so registration
	 * order settles overlapping claims. It returns null when none claims the document, and every
	 * caller in this class checks for that before delegating.
	 */
	public IDelegateLanguageHandler findDelegate(TextDocumentIdentifier id) {
		for (IDelegateLanguageHandler next : delegates) {
			if (next.handles(id)) {
				return next;
			}
		}
		return null;
	}

	/**
	 * Reports a fixed capability set built here, whatever handlers are registered. Completion,
	 * rename and document highlight are not among the flags set.
	 */
	@Override
	public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
		ServerCapabilities caps = new ServerCapabilities();
		caps.setDocumentSymbolProvider(true);
		caps.setDefinitionProvider(true);
		caps.setReferencesProvider(true);
		caps.setHoverProvider(true);
		caps.setDocumentFormattingProvider(true);
		caps.setCodeActionProvider(true);
		caps.setTypeHierarchyProvider(true);
		caps.setImplementationProvider(true);
		caps.setCallHierarchyProvider(true);
		caps.setWorkspaceSymbolProvider(true);
		return CompletableFuture.completedFuture(new InitializeResult(caps));
	}

	@Override
	public CompletableFuture<Object> shutdown() {
		// Completes at once with a non-null placeholder value, without contacting any handler.
		return CompletableFuture.completedFuture(new Object());
	}

	@Override
	public void exit() {
	}

	@Override
	public TextDocumentService getTextDocumentService() {
		return this;
	}

	@Override
	public WorkspaceService getWorkspaceService() {
		return null;
	}

	/**
	 * Document lifecycle notifications do nothing here; routing depends only on the URI carried by
	 * each later request.
	 */
	@Override
	public void didOpen(DidOpenTextDocumentParams params) {
	}

	@Override
	public void didChange(DidChangeTextDocumentParams params) {
	}

	@Override
	public void didClose(DidCloseTextDocumentParams params) {
	}

	@Override
	public void didSave(DidSaveTextDocumentParams params) {
	}

	/**
	 * With no matching handler, the client gets an empty symbol list rather than an error.
	 */
	@Override
	public CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> documentSymbol(
			DocumentSymbolParams params) {
		IDelegateLanguageHandler delegate = findDelegate(params.getTextDocument());
		if (delegate != null) {
			return delegate.documentSymbol(params);
		}
		return CompletableFuture.completedFuture(Collections.emptyList());
	}

	/**
	 * Replaces the name of this symbol and of each descendant with connection.encrypt(name,
	 * false), changing the tree in place. A null children list ends the recursion for that branch.
	 */
	public void processSymbolNested(DocumentSymbol symbol) {
		symbol.setName(connection.encrypt(symbol.getName(), false));
		if (symbol.getChildren() != null) {
			for (DocumentSymbol next : symbol.getChildren()) {
				processSymbolNested(next);
			}
		}
	}

	@Override
	public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> definition(
			DefinitionParams params) {
		IDelegateLanguageHandler delegate = findDelegate(params.getTextDocument());
		if (delegate != null) {
			return delegate.definition(params);
		}
		// The empty fallback uses the Location-list side of the Either.
		return CompletableFuture.completedFuture(Either.forLeft(Collections.emptyList()));
	}

	@Override
	public CompletableFuture<List<? extends Location>> references(ReferenceParams params) {
		IDelegateLanguageHandler delegate = findDelegate(params.getTextDocument());
		if (delegate != null) {
			return delegate.references(params);
		}
		return CompletableFuture.completedFuture(Collections.emptyList());
	}

	@Override
	public CompletableFuture<Hover> hover(HoverParams params) {
		IDelegateLanguageHandler delegate = findDelegate(params.getTextDocument());
		if (delegate != null) {
			return delegate.hover(params);
		}
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(CompletionParams params) {
		// Users without edit rights get an empty completion list before any handler is asked.
		if (connection.getPermissions().edit() == SessionPermissions.EditMode.HOST_ONLY) {
			return CompletableFuture.completedFuture(Either.forLeft(Collections.emptyList()));
		}
		if (params.getContext() != null && "<".equals(params.getContext().getTriggerCharacter())) {
			String name = params.getTextDocument().getUri().toLowerCase();
			boolean isXMLType = name.endsWith(".xml") || name.endsWith(".html") || name.endsWith(".xhtml")
					|| name.endsWith(".jsp");
			if (!isXMLType) {
				// do not allow completion for '<' endings on non-XML files
				return CompletableFuture.completedFuture(Either.forLeft(Collections.emptyList()));
			}
		}
		IDelegateLanguageHandler delegate = findDelegate(params.getTextDocument());
		if (delegate != null) {
			Position position = params.getPosition();
			// Changes the column inside the params object itself, so the handler receives the
			// moved position. A '.' trigger at character 10 arrives as 11, and a two-character
			// trigger adds 2.
			if (position != null && params.getContext() != null) {
				String triggerCharacter = params.getContext().getTriggerCharacter();
				if (triggerCharacter != null) {
					// move the position past the trigger character
					position.setCharacter(position.getCharacter() + triggerCharacter.length());
				}
			}
			return delegate.completion(params);
		}
		return CompletableFuture.completedFuture(Either.forLeft(Collections.emptyList()));
	}

	/**
	 * Gated like completion; the empty edit list means nothing is applied to the document.
	 */
	@Override
	public CompletableFuture<List<? extends TextEdit>> formatting(DocumentFormattingParams params) {
		if (connection.getPermissions().edit() == SessionPermissions.EditMode.HOST_ONLY) {
			return CompletableFuture.completedFuture(new ArrayList<>());
		}
		IDelegateLanguageHandler delegate = findDelegate(params.getTextDocument());
		if (delegate != null) {
			return delegate.formatting(params);
		}
		return CompletableFuture.completedFuture(Collections.emptyList());
	}

	@Override
	public CompletableFuture<List<Either<Command, CodeAction>>> codeAction(CodeActionParams params) {
		// No actions are offered without edit rights, so code actions cannot be used to apply
		// edits.
		if (connection.getPermissions().edit() == SessionPermissions.EditMode.HOST_ONLY) {
			return CompletableFuture.completedFuture(new ArrayList<>());
		}
		IDelegateLanguageHandler delegate = findDelegate(params.getTextDocument());
		if (delegate != null) {
			return delegate.codeAction(params);
		}
		return CompletableFuture.completedFuture(Collections.emptyList());
	}

	/**
	 * Not part of the LanguageServer interface. Forwards the document, position and data string to
	 * the matching handler, and completes with null when no handler claims the document.
	 */
	public CompletableFuture<CompletionEvaluation> completionAboutToBeInserted(TextDocumentIdentifier doc,
			Position position, String data) {
		IDelegateLanguageHandler delegate = findDelegate(doc);
		if (delegate != null) {
			return delegate.completionAboutToBeInserted(doc, position, data);
		}
		return CompletableFuture.completedFuture(null);
	}

	/**
	 * Forwards to the matching handler and does nothing when none claims the document.
	 */
	public void hideCompletionPopup(TextDocumentIdentifier doc) {
		IDelegateLanguageHandler delegate = findDelegate(doc);
		if (delegate != null) {
			delegate.hideCompletionPopup(doc);
		}
	}

	/**
	 * The first command argument doubles as the document URI used for routing, so handlers get
	 * commands only for documents they claim.
	 */
	@Override
	public CompletableFuture<Object> executeCommand(ExecuteCommandParams params) {
		if (connection.getPermissions().edit() == SessionPermissions.EditMode.HOST_ONLY) {
			return CompletableFuture.completedFuture(null);
		}
		// In end-to-end mode, argument slot 0 holds the whole argument list as one encrypted
		// string. It is decrypted and parsed back into a List that replaces the params' arguments,
		// so the cast below sees the plain URI.
		if (connection.isEndToEnd()) {
			Object raw = params.getArguments().get(0);
			// gson translates string to JsonPrimitive instead of String, so we need to
			// convert
			String tx = raw instanceof JsonPrimitive ? ((JsonPrimitive) raw).getAsString() : raw.toString();
			String dec = connection.decrypt(tx, false);
			params.setArguments(JsonUtil.fromJson(dec, List.class));
		}
		// Slot 0 must be a String at this point; any other type throws ClassCastException, and an
		// empty argument list throws IndexOutOfBoundsException.
		String str = (String) params.getArguments().get(0);

		TextDocumentIdentifier doc = new TextDocumentIdentifier(str);

		IDelegateLanguageHandler delegate = findDelegate(doc);
		if (delegate != null) {
			return delegate.executeCommand(params);
		}

		// With no matching handler, this falls back to the interface's default executeCommand.
		return WorkspaceService.super.executeCommand(params);
	}

	/**
	 * Completes with null when no handler claims the document.
	 */
	@Override
	public CompletableFuture<TypeHierarchyItem> typeHierarchy(TypeHierarchyParams params) {
		IDelegateLanguageHandler delegate = findDelegate(params.getTextDocument());
		if (delegate != null) {
			return delegate.typeHierarchy(params);
		}
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> implementation(
			ImplementationParams params) {
		IDelegateLanguageHandler delegate = findDelegate(params.getTextDocument());
		if (delegate != null) {
			return delegate.implementation(params);
		}
		// Unlike definition, the fallback here is null rather than an empty Either.
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public CompletableFuture<List<CallHierarchyItem>> prepareCallHierarchy(CallHierarchyPrepareParams params) {
		IDelegateLanguageHandler delegate = findDelegate(params.getTextDocument());
		if (delegate != null) {
			return delegate.prepareCallHierarchy(params);
		}
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public CompletableFuture<List<CallHierarchyIncomingCall>> callHierarchyIncomingCalls(
			CallHierarchyIncomingCallsParams params) {
		// Call-hierarchy params carry no text document, so the routing identifier is rebuilt from
		// the item's URI.
		TextDocumentIdentifier doc = new TextDocumentIdentifier(params.getItem().getUri());
		IDelegateLanguageHandler delegate = findDelegate(doc);
		if (delegate != null) {
			return delegate.callHierarchyIncomingCalls(params);
		}
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public CompletableFuture<List<CallHierarchyOutgoingCall>> callHierarchyOutgoingCalls(
			CallHierarchyOutgoingCallsParams params) {
		// Routes on the item's URI, the same way as incoming calls.
		TextDocumentIdentifier doc = new TextDocumentIdentifier(params.getItem().getUri());
		IDelegateLanguageHandler delegate = findDelegate(doc);
		if (delegate != null) {
			return delegate.callHierarchyOutgoingCalls(params);
		}
		return CompletableFuture.completedFuture(null);
	}

	/**
	 * A workspace-wide search has no document to route on, so it goes straight to the first
	 * handler without calling handles(). This relies on the constructor having added one.
	 */
	@Override
	public CompletableFuture<List<? extends SymbolInformation>> symbol(WorkspaceSymbolParams params) {
		return delegates.get(0).symbol(params);
	}

	@Override
	public CompletableFuture<Either<Range, PrepareRenameResult>> prepareRename(PrepareRenameParams params) {
		// Wraps the document URI in a new identifier and routes on it; null when no handler
		// matches.
		TextDocumentIdentifier doc = new TextDocumentIdentifier(params.getTextDocument().getUri());
		IDelegateLanguageHandler delegate = findDelegate(doc);
		if (delegate != null) {
			return delegate.prepareRename(params);
		}
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public CompletableFuture<WorkspaceEdit> rename(RenameParams params) {
		// Without edit rights, rename answers null rather than an empty WorkspaceEdit, so no edit
		// reaches the client.
		if (connection.getPermissions().edit() == SessionPermissions.EditMode.HOST_ONLY) {
			return CompletableFuture.completedFuture(null);
		}
		TextDocumentIdentifier doc = new TextDocumentIdentifier(params.getTextDocument().getUri());
		IDelegateLanguageHandler delegate = findDelegate(doc);
		if (delegate != null) {
			return delegate.rename(params);
		}
		return CompletableFuture.completedFuture(null);
	}

	/**
	 * Configuration and watched-file notifications are accepted and ignored.
	 */
	@Override
	public void didChangeConfiguration(DidChangeConfigurationParams params) {
	}

	@Override
	public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
	}

	/**
	 * Always answers with no highlights and never asks a handler.
	 */
	@Override
	public CompletableFuture<List<? extends DocumentHighlight>> documentHighlight(DocumentHighlightParams params) {
		return CompletableFuture.completedFuture(Collections.emptyList());
	}

}
