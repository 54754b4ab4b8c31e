// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.roots.ui.util;

import com.intellij.openapi.editor.markup.TextAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A text made of fragments, each with its own text attributes. */
public class CompositeAppearance {
	private final List<String> texts = new ArrayList<>();
	private final List<TextAttributes> attributes = new ArrayList<>();

	/** Appends fragments at the end of the text. */
	public DequeEnd getEnding() {
		return new DequeEnd();
	}

	public String getText() {
		return String.join("", texts);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CompositeAppearance)) {
			return false;
		}
		CompositeAppearance other = (CompositeAppearance) o;
		return texts.equals(other.texts) && attributes.equals(other.attributes);
	}

	@Override
	public int hashCode() {
		return Objects.hash(texts, attributes);
	}

	@Override
	public String toString() {
		return getText();
	}

	public class DequeEnd {
		public void addText(String text, TextAttributes textAttributes) {
			texts.add(text);
			attributes.add(textAttributes);
		}
	}
}
