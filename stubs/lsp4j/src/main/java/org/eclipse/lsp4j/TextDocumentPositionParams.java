// Part of the relocated LSP4J stand-in: the stock LSP4J 0.9.0 class (every public member kept) with the plug-in's additions.
package org.eclipse.lsp4j;

import java.util.Objects;

import org.eclipse.lsp4j.jsonrpc.validation.NonNull;
import org.eclipse.lsp4j.util.Preconditions;

/**
 * A parameter literal used in requests to pass a text document and a position inside that document.
 * Added: {@link #getPositionContext() positionContext}, the text around the position on the sender's side.
 */
public class TextDocumentPositionParams {

	@NonNull
	private TextDocumentIdentifier textDocument;

	/** Legacy property to support protocol version 1.0 requests. */
	@Deprecated
	private String uri;

	@NonNull
	private Position position;

	private PositionContext positionContext;

	public TextDocumentPositionParams() {
	}

	public TextDocumentPositionParams(@NonNull final TextDocumentIdentifier textDocument, @NonNull final Position position) {
		this.textDocument = Preconditions.<TextDocumentIdentifier>checkNotNull(textDocument, "textDocument");
		this.position = Preconditions.<Position>checkNotNull(position, "position");
	}

	@Deprecated
	public TextDocumentPositionParams(@NonNull final TextDocumentIdentifier textDocument, final String uri,
			@NonNull final Position position) {
		this.textDocument = Preconditions.<TextDocumentIdentifier>checkNotNull(textDocument, "textDocument");
		this.uri = uri;
		this.position = Preconditions.<Position>checkNotNull(position, "position");
	}

	@NonNull
	public TextDocumentIdentifier getTextDocument() {
		return textDocument;
	}

	public void setTextDocument(@NonNull final TextDocumentIdentifier textDocument) {
		this.textDocument = Preconditions.checkNotNull(textDocument, "textDocument");
	}

	@Deprecated
	public String getUri() {
		return uri;
	}

	@Deprecated
	public void setUri(final String uri) {
		this.uri = uri;
	}

	@NonNull
	public Position getPosition() {
		return position;
	}

	public void setPosition(@NonNull final Position position) {
		this.position = Preconditions.checkNotNull(position, "position");
	}

	public PositionContext getPositionContext() {
		return positionContext;
	}

	public void setPositionContext(final PositionContext positionContext) {
		this.positionContext = positionContext;
	}

	/**
	 * One line for all fields; LSP4J's ToStringBuilder output puts each field on its own line.
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + " [textDocument=" + textDocument + ", uri=" + uri + ", position=" + position
				+ ", positionContext=" + positionContext + "]";
	}

	/** Compares the stock fields only, as the stock class does. */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		TextDocumentPositionParams other = (TextDocumentPositionParams) obj;
		return Objects.equals(textDocument, other.textDocument) && Objects.equals(uri, other.uri)
				&& Objects.equals(position, other.position);
	}

	@Override
	public int hashCode() {
		return Objects.hash(textDocument, uri, position);
	}
}
