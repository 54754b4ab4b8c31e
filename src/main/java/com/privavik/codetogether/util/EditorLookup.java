/*
 * Keeps one LookupHolder per document URI in a lazily created static registry, and lets callers
 * run editor changes through the active code-completion lookup. When that lookup is a LookupImpl,
 * the change goes through its performGuardedChange; otherwise it runs directly. Holders stay in
 * the map until dispose removes them by URI.
 */
package com.privavik.codetogether.util;

import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.TextEditor;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

public class EditorLookup {

    private final Map<String, LookupHolder> holders = new HashMap<>();

    private static EditorLookup manager;

    public static class LookupHolder {

        public final Editor editor;
        private final LookupManager lookupManager;

        private LookupHolder(TextEditor editor) {
            this.editor = editor.getEditor();
            // The LookupManager is resolved once, from the editor's project, when the holder is
            // created, so the holder stays tied to that project.
            this.lookupManager = LookupManager.getInstance(editor.getEditor().getProject());
        }

        public boolean applyChange(Supplier<Boolean> change) {
            LookupEx lookup = lookupManager.getActiveLookup();
            if (lookup instanceof LookupImpl) {
                // The AtomicBoolean carries the supplier's result out of the lambda, since a
                // lambda cannot assign to a local variable of the enclosing method.
                AtomicBoolean result = new AtomicBoolean();
                ((LookupImpl) lookup).performGuardedChange(() ->
                    result.set(change.get())
                );
                return result.get();
            } else {
                return change.get();
            }
        }

        public void applyChange(Runnable change) {
            LookupEx lookup = lookupManager.getActiveLookup();
            if (lookup instanceof LookupImpl) {
                ((LookupImpl) lookup).performGuardedChange(() ->
                    change.run()
                );
            } else {
                change.run();
            }
        }
    }

    /**
     * Created on first use by any static entry point; the instance is then kept in the static
     * field and never replaced.
     */
    private static EditorLookup getManager() {
        if (manager == null) {
            manager = new EditorLookup();
        }
        return manager;
    }

    public static Optional<LookupHolder> get(String uri) {
        manager = getManager();
        LookupHolder holder = getManager().doGet(uri);
        if (holder == null) {
            return Optional.empty();
        } else {
            return Optional.of(holder);
        }
    }

    public static LookupHolder getOrCreate(String uri, TextEditor textEditor) {
        manager = getManager();
        LookupHolder holder = manager.doGet(uri);
        if (holder == null) {
            holder = manager.doCreate(uri, textEditor);
        }

        return holder;
    }

    /**
     * Uses computeIfAbsent, so an existing holder for the URI is returned unchanged and the given
     * editor is ignored, just as in getOrCreate.
     */
    public static LookupHolder create(String uri, TextEditor textEditor) {
        manager = getManager();
        return manager.doCreate(uri, textEditor);
    }

    public static void dispose(String uri) {
        EditorLookup.getManager().doDispose(uri);
    }

    private LookupHolder doGet(String uri) {
        return holders.get(uri);
    }

    private LookupHolder doCreate(String uri, TextEditor editor) {
        return holders.computeIfAbsent(uri, key -> new LookupHolder(editor));
    }

    private void doDispose(String uri) {
        holders.remove(uri);
    }
}
