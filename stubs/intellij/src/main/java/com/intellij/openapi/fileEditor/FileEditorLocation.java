// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.fileEditor;

public interface FileEditorLocation extends Comparable<FileEditorLocation> {
	FileEditor getEditor();
}
