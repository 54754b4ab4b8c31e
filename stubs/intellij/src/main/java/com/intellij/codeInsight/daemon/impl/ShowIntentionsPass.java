// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.impl.HighlightInfo.IntentionActionDescriptor;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ShowIntentionsPass {
	private ShowIntentionsPass() {
	}

	/** Error fixes go with the errors, the fixes of any other severity with the inspection fixes. */
	public static void fillIntentionsInfoForHighlightInfo(@NotNull HighlightInfo info, @NotNull IntentionsInfo intentions,
			@NotNull List<IntentionActionDescriptor> fixes) {
		if (HighlightSeverity.ERROR.equals(info.getSeverity())) {
			intentions.errorFixesToShow.addAll(fixes);
		} else {
			intentions.inspectionFixesToShow.addAll(fixes);
		}
	}

	/** The actions offered at a place, by kind. */
	public static class IntentionsInfo {
		public final List<IntentionActionDescriptor> errorFixesToShow = new ArrayList<>();
		public final List<IntentionActionDescriptor> inspectionFixesToShow = new ArrayList<>();
		public final List<IntentionActionDescriptor> intentionsToShow = new ArrayList<>();

		/** There are no action filters in the stand-in: every action is kept. */
		public void filterActions(@NotNull PsiFile file) {
		}
	}
}
