// Part of the relocated LSP4J stand-in: the stock LSP4J 0.9.0 class (every public member kept) with the plug-in's additions.
package org.eclipse.lsp4j;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.google.gson.annotations.JsonAdapter;

import org.eclipse.lsp4j.jsonrpc.json.adapters.JsonElementTypeAdapter;
import org.eclipse.lsp4j.jsonrpc.validation.NonNull;
import org.eclipse.lsp4j.util.Preconditions;

/**
 * Representation of an item that carries type information (LSP4J 0.9.0 type hierarchy proposal).
 * Added: {@link #getSelectionRangeContext() selectionRangeContext}, the text around the selection range on the sender's
 * side, and {@link #getAdditionalProperties() additionalProperties} (key read: {@code "package"}).
 */
public class TypeHierarchyItem {

	@NonNull
	private String name;

	private String detail;

	@NonNull
	private SymbolKind kind;

	private Boolean deprecated;

	@NonNull
	private String uri;

	@NonNull
	private Range range;

	@NonNull
	private Range selectionRange;

	private List<TypeHierarchyItem> parents;

	private List<TypeHierarchyItem> children;

	@JsonAdapter(JsonElementTypeAdapter.Factory.class)
	private Object data;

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

	public Boolean getDeprecated() {
		return deprecated;
	}

	public void setDeprecated(final Boolean deprecated) {
		this.deprecated = deprecated;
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

	public List<TypeHierarchyItem> getParents() {
		return parents;
	}

	public void setParents(final List<TypeHierarchyItem> parents) {
		this.parents = parents;
	}

	public List<TypeHierarchyItem> getChildren() {
		return children;
	}

	public void setChildren(final List<TypeHierarchyItem> children) {
		this.children = children;
	}

	public Object getData() {
		return data;
	}

	public void setData(final Object data) {
		this.data = data;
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

	/**
	 * Prints every field on one line, including the two fields this stub adds. The LSP4J class
	 * builds this text with its ToStringBuilder in another layout, so a log line from this stub
	 * does not match one from the library.
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + " [name=" + name + ", detail=" + detail + ", kind=" + kind + ", deprecated="
				+ deprecated + ", uri=" + uri + ", range=" + range + ", selectionRange=" + selectionRange + ", parents="
				+ parents + ", children=" + children + ", data=" + data + ", selectionRangeContext=" + selectionRangeContext
				+ ", additionalProperties=" + additionalProperties + "]";
	}

	/** Compares the stock fields only, as the stock class does. */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		TypeHierarchyItem other = (TypeHierarchyItem) obj;
		return Objects.equals(name, other.name) && Objects.equals(detail, other.detail) && Objects.equals(kind, other.kind)
				&& Objects.equals(deprecated, other.deprecated) && Objects.equals(uri, other.uri)
				&& Objects.equals(range, other.range) && Objects.equals(selectionRange, other.selectionRange)
				&& Objects.equals(parents, other.parents) && Objects.equals(children, other.children)
				&& Objects.equals(data, other.data);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, detail, kind, deprecated, uri, range, selectionRange, parents, children, data);
	}
}
