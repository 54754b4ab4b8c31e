// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.lookup;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

/** How a completion item is shown: its text, tail, type and icon. */
public class LookupElementPresentation {
	private String itemText;
	private String tailText;
	private boolean tailGrayed;
	private String typeText;
	/**
	 * This stub keeps the type-grayed and bold flags but gives no way to read them back, unlike
	 * the platform class, which has isTypeGrayed and isItemTextBold.
	 */
	private boolean typeGrayed;
	private boolean itemTextBold;
	private Icon icon;

	public void setItemText(@Nullable String text) {
		itemText = text;
	}

	public @Nullable String getItemText() {
		return itemText;
	}

	public void setTailText(@Nullable String text) {
		setTailText(text, false);
	}

	public void setTailText(@Nullable String text, boolean grayed) {
		tailText = text;
		tailGrayed = grayed;
	}

	public @Nullable String getTailText() {
		return tailText;
	}

	public void setTypeText(@Nullable String text) {
		typeText = text;
	}

	public @Nullable String getTypeText() {
		return typeText;
	}

	public void setTypeGrayed(boolean grayed) {
		typeGrayed = grayed;
	}

	public void setItemTextBold(boolean bold) {
		itemTextBold = bold;
	}

	public void setIcon(@Nullable Icon icon) {
		this.icon = icon;
	}

	public @Nullable Icon getIcon() {
		return icon;
	}

	public void copyFrom(LookupElementPresentation other) {
		itemText = other.itemText;
		tailText = other.tailText;
		tailGrayed = other.tailGrayed;
		typeText = other.typeText;
		typeGrayed = other.typeGrayed;
		itemTextBold = other.itemTextBold;
		icon = other.icon;
	}
}
