// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
package org.wso2.lsp4intellij.editor;

import com.intellij.openapi.editor.Editor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Registry of the open EditorEventManagers, by editor and by document URI. */
public class EditorEventManagerBase {

    private static final Map<Editor, EditorEventManager> BY_EDITOR = new ConcurrentHashMap<>();
    private static final Map<String, EditorEventManager> BY_URI = new ConcurrentHashMap<>();

    protected EditorEventManagerBase() {
    }

    /** The manager of the editor, or null when the editor has none. */
    public static EditorEventManager forEditor(Editor editor) {
        return editor != null ? BY_EDITOR.get(editor) : null;
    }

    /** The manager of the most recently connected editor of the URI, or null. */
    public static EditorEventManager forUri(String uri) {
        return uri != null ? BY_URI.get(uri) : null;
    }

    static void register(EditorEventManager manager) {
        BY_EDITOR.put(manager.getEditor(), manager);
        BY_URI.put(manager.getIdentifier().getUri(), manager);
    }

    /** Removes the manager; another editor of the same URI, if any, becomes the URI's manager. */
    static void unregister(EditorEventManager manager) {
        BY_EDITOR.remove(manager.getEditor(), manager);
        String uri = manager.getIdentifier().getUri();
        if (BY_URI.remove(uri, manager)) {
            BY_EDITOR.values().stream()
                    .filter(other -> uri.equals(other.getIdentifier().getUri()))
                    .findFirst()
                    .ifPresent(other -> BY_URI.putIfAbsent(uri, other));
        }
    }
}
