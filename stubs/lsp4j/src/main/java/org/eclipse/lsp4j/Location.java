// Part of the relocated LSP4J stand-in: the stock LSP4J 0.9.0 class (every public member kept) with the plug-in's additions.
package org.eclipse.lsp4j;

import java.util.Objects;

import org.eclipse.lsp4j.jsonrpc.validation.NonNull;
import org.eclipse.lsp4j.util.Preconditions;

/**
 * Represents a location inside a resource, such as a line inside a text file.
 * Added: {@link #getRangeContext() rangeContext}, the text around the range on the sender's side.
 */
public class Location {

	@NonNull
	private String uri;

	@NonNull
	private Range range;

	private RangeContext rangeContext;

	public Location() {
	}

	public Location(@NonNull final String uri, @NonNull final Range range) {
		this.uri = Preconditions.<String>checkNotNull(uri, "uri");
		this.range = Preconditions.<Range>checkNotNull(range, "range");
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

	public RangeContext getRangeContext() {
		return rangeContext;
	}

	public void setRangeContext(final RangeContext rangeContext) {
		this.rangeContext = rangeContext;
	}

	/**
	 * One line for all fields; LSP4J's ToStringBuilder output puts each field on its own line.
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + " [uri=" + uri + ", range=" + range + ", rangeContext=" + rangeContext + "]";
	}

	/** Compares the stock fields only, as the stock class does. */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Location other = (Location) obj;
		return Objects.equals(uri, other.uri) && Objects.equals(range, other.range);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uri, range);
	}
}
