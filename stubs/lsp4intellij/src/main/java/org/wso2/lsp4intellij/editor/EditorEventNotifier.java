// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
package org.wso2.lsp4intellij.editor;

import org.wso2.lsp4intellij.IEditorEventManagerListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tells the listeners of a session when one of its editors gets or loses its EditorEventManager. */
public final class EditorEventNotifier {

    private static final Map<String, List<IEditorEventManagerListener>> LISTENERS = new ConcurrentHashMap<>();

    private EditorEventNotifier() {
    }

    public static void addListener(String sessionId, IEditorEventManagerListener listener) {
        LISTENERS.computeIfAbsent(sessionId, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void removeListener(String sessionId, IEditorEventManagerListener listener) {
        List<IEditorEventManagerListener> listeners = LISTENERS.get(sessionId);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    static void editorOpened(String sessionId, EditorEventManager manager) {
        List<IEditorEventManagerListener> listeners = LISTENERS.get(sessionId);
        if (listeners != null) {
            listeners.forEach(listener -> listener.editorOpened(manager));
        }
    }

    static void editorClosed(String sessionId, EditorEventManager manager) {
        List<IEditorEventManagerListener> listeners = LISTENERS.get(sessionId);
        if (listeners != null) {
            listeners.forEach(listener -> listener.editorClosed(manager));
        }
    }
}
