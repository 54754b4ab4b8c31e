// Part of the relocated LSP4J stand-in: the stock LSP4J 0.9.0 class (every public member kept) with the plug-in's additions.
package org.eclipse.lsp4j;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.lsp4j.jsonrpc.validation.NonNull;
import org.eclipse.lsp4j.util.Preconditions;

/**
 * Represents a collection of completion items to be presented in the editor.
 * Added: {@link #setShared(SharedAttributes) shared}, attributes common to every item of the list (sent once).
 */
public class CompletionList {

	/** Attributes that apply to every item of the list. */
	public static class SharedAttributes {
		public List<String> commitCharacters;
	}

	private boolean isIncomplete;

	@NonNull
	private List<CompletionItem> items;

	private SharedAttributes shared;

	public CompletionList() {
		this(new ArrayList<CompletionItem>());
	}

	public CompletionList(@NonNull final List<CompletionItem> items) {
		this.items = Preconditions.<List<CompletionItem>>checkNotNull(items, "items");
	}

	public CompletionList(final boolean isIncomplete, @NonNull final List<CompletionItem> items) {
		this(items);
		this.isIncomplete = isIncomplete;
	}

	public boolean isIncomplete() {
		return isIncomplete;
	}

	public void setIsIncomplete(final boolean isIncomplete) {
		this.isIncomplete = isIncomplete;
	}

	@NonNull
	public List<CompletionItem> getItems() {
		return items;
	}

	public void setItems(@NonNull final List<CompletionItem> items) {
		this.items = Preconditions.checkNotNull(items, "items");
	}

	public void setShared(final SharedAttributes shared) {
		this.shared = shared;
	}

	/**
	 * One line for all fields; LSP4J's ToStringBuilder output puts each field on its own line.
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + " [isIncomplete=" + isIncomplete + ", items=" + items + ", shared=" + shared
				+ "]";
	}

	/** Compares the stock fields only, as the stock class does. */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		CompletionList other = (CompletionList) obj;
		return isIncomplete == other.isIncomplete && Objects.equals(items, other.items);
	}

	@Override
	public int hashCode() {
		return Objects.hash(isIncomplete, items);
	}
}
