// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.fileEditor;

/** The state of a file editor (e.g. its position), handed to FileEditor.setState. */
public interface FileEditorState {
}
