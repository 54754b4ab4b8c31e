// Part of the relocated LSP4J stand-in: the stock LSP4J 0.9.0 class (every public member kept) with the plug-in's additions.
package org.eclipse.lsp4j;

import java.util.Objects;

import org.eclipse.lsp4j.jsonrpc.validation.NonNull;
import org.eclipse.lsp4j.util.Preconditions;

/**
 * A textual edit applicable to a text document.
 * Added: {@link #getRangeContext() rangeContext} (the text around the range on the sender's side) and
 * {@link #getInsertContext() insertContext} (for completion edits, the shifts from the insertion point).
 */
public class TextEdit {

	@NonNull
	private Range range;

	@NonNull
	private String newText;

	private RangeContext rangeContext;

	private InsertContext insertContext;

	public TextEdit() {
	}

	public TextEdit(@NonNull final Range range, @NonNull final String newText) {
		this.range = Preconditions.<Range>checkNotNull(range, "range");
		this.newText = Preconditions.<String>checkNotNull(newText, "newText");
	}

	@NonNull
	public Range getRange() {
		return range;
	}

	public void setRange(@NonNull final Range range) {
		this.range = Preconditions.checkNotNull(range, "range");
	}

	@NonNull
	public String getNewText() {
		return newText;
	}

	public void setNewText(@NonNull final String newText) {
		this.newText = Preconditions.checkNotNull(newText, "newText");
	}

	public RangeContext getRangeContext() {
		return rangeContext;
	}

	public void setRangeContext(final RangeContext rangeContext) {
		this.rangeContext = rangeContext;
	}

	public InsertContext getInsertContext() {
		return insertContext;
	}

	public void setInsertContext(final InsertContext insertContext) {
		this.insertContext = insertContext;
	}

	/**
	 * One line for all fields; LSP4J's ToStringBuilder output puts each field on its own line.
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + " [range=" + range + ", newText=" + newText + ", rangeContext=" + rangeContext
				+ ", insertContext=" + insertContext + "]";
	}

	/** Compares the stock fields only, as the stock class does. */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		TextEdit other = (TextEdit) obj;
		return Objects.equals(range, other.range) && Objects.equals(newText, other.newText);
	}

	@Override
	public int hashCode() {
		return Objects.hash(range, newText);
	}
}
