/*
 * Keeps one LookupHolder per document URI in a lazily created shared registry, so that edits to
 * that document's editor can run through the project's active completion lookup. The static
 * methods fetch the single instance and delegate to private methods that read or replace map
 * entries. A holder captures the editor and the project's LookupManager once, but applyChange
 * looks up the active lookup on every call. Entries leave the map only through dispose by exact
 * URI, disposeForSession by URI prefix, or replacement in create.
 */
package com.privavik.codetogether.idetoide.util;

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

public class ClEditorLookup {

    private final Map<String, LookupHolder> holders = new HashMap<>();

    private static ClEditorLookup manager;


    private static ClEditorLookup getManager() {
        if (manager == null) {
            manager = new ClEditorLookup();
        }

        return manager;
    }

    public static Optional<LookupHolder> get(String uri) {
        manager = getManager();

        LookupHolder holder = getManager().doGet(uri);
        if (holder == null) {
            return Optional.empty();
        }

        return Optional.of(holder);
    }

    public static LookupHolder getOrCreate(String uri, TextEditor textEditor) {
        manager = getManager();

        LookupHolder holder = manager.doGet(uri);
        if (holder == null) {
            holder = manager.doCreate(uri, textEditor);
        }

        return holder;
    }

    public static LookupHolder create(String uri, TextEditor textEditor) {
        manager = getManager();

        return manager.doCreate(uri, textEditor);
    }

    public static void dispose(String uri) {
        getManager().doDispose(uri);
    }

    public static void disposeForSession(String sessionId) {
        getManager().doDisposeAll("file:///" + sessionId + "/");
    }


    // INSTANCE

    private LookupHolder doGet(String uri) {
        return holders.get(uri);
    }

    private LookupHolder doCreate(String uri, TextEditor editor) {
        // Removing the old holder first means computeIfAbsent always builds a new one bound to
        // this editor; getOrCreate reaches here only when no holder exists.
        holders.entrySet().removeIf(entry -> entry.getKey().equals(uri));
        return holders.computeIfAbsent(uri, s -> new LookupHolder(editor));
    }

    private void doDispose(String uri) {
        holders.remove(uri);
    }

    private void doDisposeAll(String sessionUri) {
        holders.entrySet().removeIf(entry -> entry.getKey().startsWith(sessionUri));
    }


    // CLASSES

    public static class LookupHolder {

        public final Editor editor;

        private final LookupManager lookupManager;

        private LookupHolder(TextEditor editor) {
            this.editor = editor.getEditor();
            this.lookupManager = LookupManager.getInstance(editor.getEditor().getProject());
        }


        /**
         * When the active lookup is a LookupImpl, the supplier runs inside performGuardedChange
         * and its result comes back through an AtomicBoolean because that callback returns
         * nothing; otherwise the supplier is called directly.
         */
        public boolean applyChange(Supplier<Boolean> change) {
            LookupEx lookup = lookupManager.getActiveLookup();
            if (lookup instanceof LookupImpl) {
                AtomicBoolean result = new AtomicBoolean();
                ((LookupImpl) lookup).performGuardedChange(() -> result.set(change.get()));
                return result.get();
            }

            return change.get();
        }

        public void applyChange(Runnable change) {
            LookupEx lookup = lookupManager.getActiveLookup();
            if (lookup instanceof LookupImpl) {
                ((LookupImpl) lookup).performGuardedChange(change::run);
            } else {
                change.run();
            }
        }

    }

}
