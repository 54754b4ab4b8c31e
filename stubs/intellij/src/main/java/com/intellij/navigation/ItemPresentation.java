// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.navigation;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public interface ItemPresentation {
	@Nullable
	String getPresentableText();

	default @Nullable String getLocationString() {
		return null;
	}

	@Nullable
	Icon getIcon(boolean unused);
}
