// Part of the relocated LSP4J stand-in: the stock LSP4J 0.9.0 class (every public member kept) with the plug-in's additions.
package org.eclipse.lsp4j;

import java.util.Objects;

import org.eclipse.lsp4j.jsonrpc.validation.NonNull;
import org.eclipse.lsp4j.util.Preconditions;

/**
 * The code action request is sent from the client to the server to compute commands for a given text document and range.
 * Added: {@link #getPositionContext() positionContext}, the text around the range start on the sender's side.
 */
public class CodeActionParams {

	@NonNull
	private TextDocumentIdentifier textDocument;

	@NonNull
	private Range range;

	@NonNull
	private CodeActionContext context;

	private PositionContext positionContext;

	public CodeActionParams() {
	}

	public CodeActionParams(@NonNull final TextDocumentIdentifier textDocument, @NonNull final Range range,
			@NonNull final CodeActionContext context) {
		this.textDocument = Preconditions.<TextDocumentIdentifier>checkNotNull(textDocument, "textDocument");
		this.range = Preconditions.<Range>checkNotNull(range, "range");
		this.context = Preconditions.<CodeActionContext>checkNotNull(context, "context");
	}

	@NonNull
	public TextDocumentIdentifier getTextDocument() {
		return textDocument;
	}

	public void setTextDocument(@NonNull final TextDocumentIdentifier textDocument) {
		this.textDocument = Preconditions.checkNotNull(textDocument, "textDocument");
	}

	@NonNull
	public Range getRange() {
		return range;
	}

	public void setRange(@NonNull final Range range) {
		this.range = Preconditions.checkNotNull(range, "range");
	}

	@NonNull
	public CodeActionContext getContext() {
		return context;
	}

	public void setContext(@NonNull final CodeActionContext context) {
		this.context = Preconditions.checkNotNull(context, "context");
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
		return getClass().getSimpleName() + " [textDocument=" + textDocument + ", range=" + range + ", context=" + context
				+ ", positionContext=" + positionContext + "]";
	}

	/** Compares the stock fields only, as the stock class does. */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		CodeActionParams other = (CodeActionParams) obj;
		return Objects.equals(textDocument, other.textDocument) && Objects.equals(range, other.range)
				&& Objects.equals(context, other.context);
	}

	@Override
	public int hashCode() {
		return Objects.hash(textDocument, range, context);
	}
}
