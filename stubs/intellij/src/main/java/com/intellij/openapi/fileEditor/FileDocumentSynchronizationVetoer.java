// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

/** Asked by FileDocumentManager before it saves a document or reloads it from its file; allows both by default. */
public abstract class FileDocumentSynchronizationVetoer {
	public boolean maySaveDocument(Document document, boolean isSaveExplicit) {
		return true;
	}

	public boolean mayReloadFileContent(VirtualFile file, Document document) {
		return true;
	}
}
