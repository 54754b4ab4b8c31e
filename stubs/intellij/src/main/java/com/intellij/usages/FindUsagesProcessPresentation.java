// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.usages;

import org.jetbrains.annotations.NotNull;

/** How a usage search reports itself; the stand-in reports nothing beyond the progress text. */
public class FindUsagesProcessPresentation {
	private final UsageViewPresentation presentation; // kept as given

	public FindUsagesProcessPresentation(@NotNull UsageViewPresentation presentation) {
		this.presentation = presentation;
	}
}
