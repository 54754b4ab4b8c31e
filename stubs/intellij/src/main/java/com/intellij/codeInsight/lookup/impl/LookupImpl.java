// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.lookup.impl;

import com.intellij.codeInsight.lookup.LookupEx;

/** An open completion list (the stand-in opens none). */
public class LookupImpl implements LookupEx {
	/** Runs a document change that must not close the list. */
	public void performGuardedChange(Runnable change) {
		change.run();
	}
}
