// Part of the relocated LSP4J stand-in: the stock LSP4J 0.9.0 class (every public member kept) with the plug-in's additions.
package org.eclipse.lsp4j;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.lsp4j.jsonrpc.validation.NonNull;
import org.eclipse.lsp4j.util.Preconditions;

/**
 * The result of a {@code textDocument/prepareCallHierarchy} request (LSP 3.16 proposal in LSP4J 0.9.0).
 * Added: {@link #getSelectionRangeContext() selectionRangeContext}, the text around the selection range on the sender's
 * side, and {@link #getAdditionalProperties() additionalProperties} (keys used: {@code "enclType"}, {@code "package"}).
 */
public class CallHierarchyItem {

	@NonNull
	private String name;

	private String detail;

	@NonNull
	private SymbolKind kind;

	private List<SymbolTag> tags;

	@NonNull
	private String uri;

	@NonNull
	private Range range;

	@NonNull
	private Range selectionRange;

	private RangeContext selectionRangeContext;

	private Map<String, String> additionalProperties;

	@NonNull
	public String getName() {
		return name;
	}

	public void setName(@NonNull final String name) {
		this.name = Preconditions.checkNotNull(name, "name");
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(final String detail) {
		this.detail = detail;
	}

	@NonNull
	public SymbolKind getKind() {
		return kind;
	}

	public void setKind(@NonNull final SymbolKind kind) {
		this.kind = Preconditions.checkNotNull(kind, "kind");
	}

	public List<SymbolTag> getTags() {
		return tags;
	}

	public void setTags(final List<SymbolTag> tags) {
		this.tags = tags;
	}

	@NonNull
	public String getUri() {
		return uri;
	}

	public void setUri(@NonNull final String uri) {
		this.uri = Preconditions.checkNotNull(uri, "uri");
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

	public RangeContext getSelectionRangeContext() {
		return selectionRangeContext;
	}

	public void setSelectionRangeContext(final RangeContext selectionRangeContext) {
		this.selectionRangeContext = selectionRangeContext;
	}

	public Map<String, String> getAdditionalProperties() {
		return additionalProperties;
	}

	public void setAdditionalProperties(final Map<String, String> additionalProperties) {
		this.additionalProperties = additionalProperties;
	}

	@Override
	public String toString() {
		// Unlike the stock class, whose text lists only its own fields, this also prints
		// selectionRangeContext and additionalProperties.
		return getClass().getSimpleName() + " [name=" + name + ", detail=" + detail + ", kind=" + kind + ", tags=" + tags
				+ ", uri=" + uri + ", range=" + range + ", selectionRange=" + selectionRange + ", selectionRangeContext="
				+ selectionRangeContext + ", additionalProperties=" + additionalProperties + "]";
	}

	/** Compares the stock fields only, as the stock class does. */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		CallHierarchyItem other = (CallHierarchyItem) obj;
		return Objects.equals(name, other.name) && Objects.equals(detail, other.detail) && Objects.equals(kind, other.kind)
				&& Objects.equals(tags, other.tags) && Objects.equals(uri, other.uri) && Objects.equals(range, other.range)
				&& Objects.equals(selectionRange, other.selectionRange);
	}

	@Override
	public int hashCode() {
		// The added fields stay out of the hash as they stay out of equals, so two items that
		// differ only in selectionRangeContext or additionalProperties are equal and hash alike.
		return Objects.hash(name, detail, kind, tags, uri, range, selectionRange);
	}
}
