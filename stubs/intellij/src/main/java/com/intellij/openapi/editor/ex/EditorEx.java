// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.vfs.VirtualFile;

public interface EditorEx extends Editor {
	@Override
	MarkupModelEx getMarkupModel();

	/** The file whose document this editor shows, or null. */
	VirtualFile getVirtualFile();
}
