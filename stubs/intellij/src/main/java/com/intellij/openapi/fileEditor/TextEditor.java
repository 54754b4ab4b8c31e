// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;

public interface TextEditor extends FileEditor {
	Editor getEditor();
}
