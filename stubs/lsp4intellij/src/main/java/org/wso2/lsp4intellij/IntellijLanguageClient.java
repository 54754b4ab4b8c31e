// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
// The client keeps one LanguageServerWrapper per session project; the wrapper reaches the session's language server
// through the session's LSP channel.
package org.wso2.lsp4intellij;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.privavik.codetogether.idetoide.session.ClSession;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.wso2.lsp4intellij.client.languageserver.wrapper.LanguageServerWrapper;

/** Entry point of the language client: the language-server wrappers of the session projects. */
public final class IntellijLanguageClient {

    private static final Map<Project, LanguageServerWrapper> WRAPPERS = new ConcurrentHashMap<>();

    private IntellijLanguageClient() {
    }

    /**
     * Registers the session's language server for its project (the session must have its project) and connects the
     * editors of the session's files that are already open.
     */
    public static void addServerDefinition(ClSession session) {
        LanguageServerWrapper wrapper = new LanguageServerWrapper(session);
        LanguageServerWrapper previous = WRAPPERS.put(session.project, wrapper);
        if (previous != null) {
            previous.stop();
        }
        for (Editor editor : EditorFactory.getInstance().getAllEditors()) {
            wrapper.connect(editor);
        }
    }

    /** The wrapper of the project's session, or null when it has none. */
    public static LanguageServerWrapper getServerWrapperFor(Project project) {
        return project != null ? WRAPPERS.get(project) : null;
    }

    /** Drops the project's wrapper and the managers of its editors. */
    public static void disposeFor(Project project) {
        LanguageServerWrapper wrapper = project != null ? WRAPPERS.remove(project) : null;
        if (wrapper != null) {
            wrapper.stop();
        }
    }

    /** Drops every wrapper (JVM shutdown). */
    public static void stopOnShutdown() {
        for (Project project : new ArrayList<>(WRAPPERS.keySet())) {
            disposeFor(project);
        }
    }
}
