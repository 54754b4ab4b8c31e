// Part of the relocated LSP4J stand-in: the stock LSP4J 0.9.0 class (every public member kept) with the plug-in's additions.
package org.eclipse.lsp4j;

import java.util.List;
import java.util.Objects;

import org.eclipse.lsp4j.jsonrpc.validation.NonNull;
import org.eclipse.lsp4j.util.Preconditions;

/**
 * Represents programming constructs like variables, classes, interfaces etc. that appear in a document.
 * Added: {@link #getRangeContext() rangeContext}, the text around the range on the sender's side.
 */
public class DocumentSymbol {

	@NonNull
	private String name;

	@NonNull
	private SymbolKind kind;

	@NonNull
	private Range range;

	@NonNull
	private Range selectionRange;

	private String detail;

	private Boolean deprecated;

	private List<DocumentSymbol> children;

	private RangeContext rangeContext;

	public DocumentSymbol() {
	}

	public DocumentSymbol(@NonNull final String name, @NonNull final SymbolKind kind, @NonNull final Range range,
			@NonNull final Range selectionRange) {
		this.name = Preconditions.<String>checkNotNull(name, "name");
		this.kind = Preconditions.<SymbolKind>checkNotNull(kind, "kind");
		this.range = Preconditions.<Range>checkNotNull(range, "range");
		this.selectionRange = Preconditions.<Range>checkNotNull(selectionRange, "selectionRange");
	}

	public DocumentSymbol(@NonNull final String name, @NonNull final SymbolKind kind, @NonNull final Range range,
			@NonNull final Range selectionRange, final String detail) {
		this(name, kind, range, selectionRange);
		this.detail = detail;
	}

	public DocumentSymbol(@NonNull final String name, @NonNull final SymbolKind kind, @NonNull final Range range,
			@NonNull final Range selectionRange, final String detail, final List<DocumentSymbol> children) {
		this(name, kind, range, selectionRange);
		this.detail = detail;
		this.children = children;
	}

	@NonNull
	public String getName() {
		return name;
	}

	public void setName(@NonNull final String name) {
		this.name = Preconditions.checkNotNull(name, "name");
	}

	@NonNull
	public SymbolKind getKind() {
		return kind;
	}

	public void setKind(@NonNull final SymbolKind kind) {
		this.kind = Preconditions.checkNotNull(kind, "kind");
	}

	@NonNull
	public Range getRange() {
		return range;
	}

	public void setRange(@NonNull final Range range) {
		this.range = Preconditions.checkNotNull(range, "range");
	}

	@NonNull
	public Range getSelectionRange() {
		return selectionRange;
	}

	public void setSelectionRange(@NonNull final Range selectionRange) {
		this.selectionRange = Preconditions.checkNotNull(selectionRange, "selectionRange");
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(final String detail) {
		this.detail = detail;
	}

	public Boolean getDeprecated() {
		return deprecated;
	}

	public void setDeprecated(final Boolean deprecated) {
		this.deprecated = deprecated;
	}

	public List<DocumentSymbol> getChildren() {
		return children;
	}

	public void setChildren(final List<DocumentSymbol> children) {
		this.children = children;
	}

	public RangeContext getRangeContext() {
		return rangeContext;
	}

	/**
	 * Prints every field on one line, rangeContext included; the LSP4J class builds this text with
	 * its ToStringBuilder in another layout, so a log line from this stub does not match one from
	 * the library.
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + " [name=" + name + ", kind=" + kind + ", range=" + range + ", selectionRange="
				+ selectionRange + ", detail=" + detail + ", deprecated=" + deprecated + ", children=" + children
				+ ", rangeContext=" + rangeContext + "]";
	}

	/** Compares the stock fields only, as the stock class does. */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		DocumentSymbol other = (DocumentSymbol) obj;
		return Objects.equals(name, other.name) && Objects.equals(kind, other.kind) && Objects.equals(range, other.range)
				&& Objects.equals(selectionRange, other.selectionRange) && Objects.equals(detail, other.detail)
				&& Objects.equals(deprecated, other.deprecated) && Objects.equals(children, other.children);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, kind, range, selectionRange, detail, deprecated, children);
	}
}
