/*
 * Runs JSON-RPC language server requests that arrive as strings against a DelegateLanguageServer
 * and returns each response as a string through a future. handleRequest parses the message with
 * EncryptingMessageHandler, parks a future in requestsMap under the request id and feeds the
 * message to a RemoteEndpoint. The endpoint's consumer later removes that future by id and
 * completes it with the serialized response. On an end-to-end connection, params are decrypted
 * while parsing and results are encrypted while serializing. init must run before handleRequest,
 * because it sets the connection and creates the endpoint.
 */
package com.privavik.codetogether.services;

import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.ILanguageServerService;
import com.privavik.codetogether.apis.structs.CompletionEvaluation;
import com.privavik.codetogether.binding.DelegateLanguageServer;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.eclipse.lsp4j.CompletionList;
import com.privavik.eclipse.lsp4j.ExecuteCommandParams;
import com.privavik.eclipse.lsp4j.Position;
import com.privavik.eclipse.lsp4j.TextDocumentIdentifier;
import com.privavik.eclipse.lsp4j.jsonrpc.Endpoint;
import com.privavik.eclipse.lsp4j.jsonrpc.MessageConsumer;
import com.privavik.eclipse.lsp4j.jsonrpc.RemoteEndpoint;
import com.privavik.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod;
import com.privavik.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler;
import com.privavik.eclipse.lsp4j.jsonrpc.json.adapters.CollectionTypeAdapter;
import com.privavik.eclipse.lsp4j.jsonrpc.json.adapters.EitherTypeAdapter;
import com.privavik.eclipse.lsp4j.jsonrpc.json.adapters.EnumTypeAdapter;
import com.privavik.eclipse.lsp4j.jsonrpc.json.adapters.MessageTypeAdapter;
import com.privavik.eclipse.lsp4j.jsonrpc.json.adapters.ThrowableTypeAdapter;
import com.privavik.eclipse.lsp4j.jsonrpc.json.adapters.TupleTypeAdapters;
import com.privavik.eclipse.lsp4j.jsonrpc.messages.Either;
import com.privavik.eclipse.lsp4j.jsonrpc.messages.IdentifiableMessage;
import com.privavik.eclipse.lsp4j.jsonrpc.messages.Message;
import com.privavik.eclipse.lsp4j.jsonrpc.messages.RequestMessage;
import com.privavik.eclipse.lsp4j.jsonrpc.messages.ResponseMessage;
import com.privavik.eclipse.lsp4j.jsonrpc.services.ServiceEndpoints;
import com.privavik.eclipse.lsp4j.services.LanguageServer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Aggregates and redirects LSP4J server responses
 */
public final class LanguageServerService implements ILanguageServerService {
	/**
	 * Gson factory that takes over only Message types. Returning null for anything else lets Gson
	 * use its other registered adapters.
	 */
	public class EncryptingTypeFactory implements TypeAdapterFactory {

		private final MessageJsonHandler handler;

		public EncryptingTypeFactory(MessageJsonHandler handler) {
			this.handler = handler;
		}

		@Override
		public <T> TypeAdapter<T> create(Gson gson, final TypeToken<T> typeToken) {
			final Class<?> rawType = typeToken.getRawType();
			if (!Message.class.isAssignableFrom(rawType)) {
				return null;
			}
			return (TypeAdapter<T>) new MessageTypeAdapter(this.handler, gson) {
				@Override
				protected Object parseParams(JsonReader in, String method)
						throws IOException, JsonIOException {
					// In end-to-end mode, params arrive as one encrypted JSON string, which is
					// decrypted and then parsed as ordinary params. workspace/executeCommand
					// params are always read as plain JSON.
					if (connection.isEndToEnd() && !method.equals("workspace/executeCommand")) {
						String encrypted = (String) fromJson(in, String.class);
						String decrypted = connection.decrypt(encrypted, false);

						return super.parseParams(new JsonReader(new StringReader(decrypted)), method);
					} else {
						return super.parseParams(in, method);
					}
				}
			};
		}
	}


	private final class EncryptingMessageHandler extends MessageJsonHandler {

		private EncryptingMessageHandler(Map<String, JsonRpcMethod> endPoints) {
			super(endPoints);
		}
		
	    /**
	     * Registers the standard LSP4J adapters plus EncryptingTypeFactory, so every parsed
	     * message goes through the decrypting params reader.
	     */
	    public GsonBuilder getDefaultGsonBuilder() {
	        return new GsonBuilder()
	                .registerTypeAdapterFactory(new CollectionTypeAdapter.Factory())
	                .registerTypeAdapterFactory(new ThrowableTypeAdapter.Factory())
	                .registerTypeAdapterFactory(new EitherTypeAdapter.Factory())
	                .registerTypeAdapterFactory(new TupleTypeAdapters.TwoTypeAdapterFactory())
	                .registerTypeAdapterFactory(new EnumTypeAdapter.Factory())
	                .registerTypeAdapterFactory(new EncryptingTypeFactory(this));
	    }

		/**
		 * Like serialize, but encrypt is called with true and the encrypted result is wrapped as
		 * an object with compressed set to true and the ciphertext under result. Used for
		 * completion lists.
		 */
		public String serializeWithCompress(Message message) {
			if (connection.isEndToEnd() && message instanceof ResponseMessage) {
				ResponseMessage rm = (ResponseMessage)message;
				Object result = rm.getResult();
				if (result != null) {
					StringWriter writer = new StringWriter();
					getGson().toJson(result, writer);
					String encoded = connection.encrypt(writer.toString(), true);

					JsonObject compressedObj = new JsonObject();
					compressedObj.addProperty("compressed", true);
					compressedObj.addProperty("result", encoded);
					rm.setResult(compressedObj);
				}
			}

			return super.serialize(message);
		}
		
		@Override
		public String serialize(Message message) {
			if (connection.isEndToEnd() && message instanceof ResponseMessage) {
				ResponseMessage rm = (ResponseMessage)message;
				Object result = rm.getResult();
				if (result != null) {
					StringWriter writer = new StringWriter();
					getGson().toJson(result, writer);
					String encoded = connection.encrypt(writer.toString(), false);

					rm.setResult(encoded);
				}
			}

			return super.serialize(message);
		}
	}

	private DelegateLanguageServer languageServer;
	private final EncryptingMessageHandler messageJsonHandler;
	/**
	 * Pending requests keyed by JSON-RPC id. handleRequest adds an entry, and the consumer removes
	 * it when the response arrives.
	 */
	private final Map<String, CompletableFuture<String>> requestsMap = new HashMap<>();	
	private RemoteEndpoint remoteEndpoint;
	private IBackendConnection connection;

	
	public LanguageServerService() {
		Map<String, JsonRpcMethod> methods = ServiceEndpoints.getSupportedMethods(LanguageServer.class);
		this.messageJsonHandler = new EncryptingMessageHandler(methods);
	}

	@Override
	public void init(IBackendConnection connection) {
		this.connection = connection;
		Session session = SessionManager.getInstance().getFor(connection);
		languageServer = new DelegateLanguageServer(session, connection);
		Endpoint endpoint = ServiceEndpoints.toEndpoint(languageServer);
		// Receives every message the endpoint sends out. Only responses whose result is an Either
		// holding a CompletionList on the right take the compressed path.
		MessageConsumer messageConsumer = (message) -> {
			boolean compress = false;
			if (message instanceof ResponseMessage) {
				ResponseMessage responseMessage = (ResponseMessage) message;
				Object result = responseMessage.getResult();
				if (result instanceof Either) {
					if (((Either<?,?>)result).getRight() instanceof CompletionList) {
						compress = true;
					}
				}	
			}
			if (message instanceof IdentifiableMessage) {
				IdentifiableMessage responseMessage = (IdentifiableMessage) message;				
				// Messages whose id has no pending future are dropped.
				CompletableFuture<String> responseFeature = requestsMap.remove(responseMessage.getId());
				if (responseFeature != null) {
					String result = compress ? messageJsonHandler.serializeWithCompress(responseMessage) : messageJsonHandler.serialize(responseMessage);

					responseFeature.complete(result);
				}
			}
		
		};
		this.remoteEndpoint = new RemoteEndpoint(messageConsumer, endpoint); 
	}

	@Override
	public void dispose() {
	}

	@Override
	public CompletableFuture<String> handleRequest(String uri, String message) {
		Message jsonRpcMsg = messageJsonHandler.parseMessage(message);
		if (jsonRpcMsg instanceof RequestMessage) {
			RequestMessage requestMessage = (RequestMessage) jsonRpcMsg;
			// Example: an executeCommand request with no params and a uri argument that starts
			// with { gets its params parsed from that uri as ExecuteCommandParams.
			if (requestMessage.getMethod().equals("workspace/executeCommand") && requestMessage.getParams() == null){
				// missing executeCommand params may be passed as JSON in the uri argument
				if (uri.startsWith("{")) {
					requestMessage.setParams(messageJsonHandler.getGson().fromJson(uri, ExecuteCommandParams.class));
				}
			}
		}

		if (jsonRpcMsg instanceof IdentifiableMessage) {
			IdentifiableMessage requestMessage = (IdentifiableMessage) jsonRpcMsg;
			final CompletableFuture<String> responseFuture = new CompletableFuture<>();
			// The future is registered before consume so that a response produced during consume
			// still finds it.
			requestsMap.put(requestMessage.getId(), responseFuture);
			remoteEndpoint.consume(requestMessage);
			return responseFuture;
		}

		// Messages without an id are not passed to the endpoint; the caller gets an already
		// completed empty string.
		return CompletableFuture.completedFuture("");
	}

	/**
	 * Both helpers use the language server created in init, so init must have run first.
	 */
	CompletableFuture<CompletionEvaluation> completionAboutToBeInserted(String uri, Position position, String id) {
		return languageServer.completionAboutToBeInserted(new TextDocumentIdentifier(uri), position, id);
	}

	void hideCompletionPopup(String uri) {
		this.languageServer.hideCompletionPopup(new TextDocumentIdentifier(uri));
	}
}
