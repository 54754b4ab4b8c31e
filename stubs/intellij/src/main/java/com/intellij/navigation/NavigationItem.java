// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.navigation;

import com.intellij.pom.Navigatable;

import org.jetbrains.annotations.Nullable;

public interface NavigationItem extends Navigatable {
	NavigationItem[] EMPTY_NAVIGATION_ITEM_ARRAY = new NavigationItem[0];

	@Nullable
	String getName();

	default @Nullable ItemPresentation getPresentation() {
		return null;
	}
}
