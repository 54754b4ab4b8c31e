/*
 * Callback for when an editor event manager is opened or closed; both methods default to no-ops,
 * so implementers override only what they need.
 */
package org.wso2.lsp4intellij;

import org.wso2.lsp4intellij.editor.EditorEventManager;

public interface IEditorEventManagerListener {

    default void editorOpened(EditorEventManager manager) {

    }

    default void editorClosed(EditorEventManager manager) {

    }

}
