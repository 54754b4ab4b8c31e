package com.privavik.codetogether.util;

import com.privavik.codetogether.CodeTogetherCore;

import java.awt.AWTError;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

/**
 * Puts text on the system clipboard. Failures (a headless JVM, a clipboard held by another
 * program) are logged and otherwise ignored: callers go on as if the text was copied.
 */
public class CopyToClipboard {

	public void copy(String text) {
		copyToClipboard(text);
	}

	/**
	 * Null text copies nothing.
	 */
	public static void copyToClipboard(String text) {
		if (text == null) {
			return;
		}
		// Checking first avoids the HeadlessException that getSystemClipboard throws when there is
		// no display, and logs a clearer message.
		if (GraphicsEnvironment.isHeadless()) {
			CodeTogetherCore.log("Clipboard not available in a headless environment; nothing copied");
			return;
		}
		try {
			StringSelection selection = new StringSelection(text);
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			// The selection is also its own clipboard owner, since StringSelection implements
			// ClipboardOwner, so no separate owner object is needed.
			clipboard.setContents(selection, selection);
		} catch (Exception | AWTError e) {
			// HeadlessException, IllegalStateException while another program owns the clipboard,
			// AWTError when the display cannot be reached
			CodeTogetherCore.log("Could not copy to the clipboard", e);
		}
	}
}
