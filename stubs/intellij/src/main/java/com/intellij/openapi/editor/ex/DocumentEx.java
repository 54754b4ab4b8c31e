// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Document;

public interface DocumentEx extends Document {
	/** Replaces the whole text and sets the modification stamp to the given one. */
	void replaceText(CharSequence chars, long newModificationStamp);

	void setModificationStamp(long modificationStamp);
}
