package com.privavik.codetogether.ui.action;

import com.privavik.codetogether.util.CopyToClipboard;
import com.intellij.openapi.actionSystem.AnAction;

/**
 * Base of the actions that put session links on the system clipboard.
 */
public abstract class ClipboardAction extends AnAction {

	/**
	 * Copies the text to the system clipboard; null copies nothing, and a clipboard that cannot
	 * be reached is only logged.
	 */
	protected void copyToClipboard(String text) {
		// Nothing is returned, so subclasses cannot tell whether the copy happened.
		CopyToClipboard.copyToClipboard(text);
	}
}
