/*
 * Lets the platform open EmptyEditor for the shared placeholder file and for no other file. accept
 * matches only that file, and createEditor returns a new EmptyEditor bound to the requesting
 * project. The fixed type id, the NONE policy and dumb awareness describe how the platform
 * registers the editor and when it may show it.
 */
package com.privavik.codetogether.ui.editor;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.PossiblyDumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * Provides the placeholder editor shown for the shared empty file.
 */
public class EmptyEditorProvider
        implements FileEditorProvider, PossiblyDumbAware {
    public static final String EDITOR_TYPE_ID = "ct-empty-editor";

    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
        // Identity rests on equals against the single static file, so other files named like it
        // are not accepted.
        return file.equals(EmptyEditor.getCommonFile());
    }

    @Override
    public @NotNull FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
        return new EmptyEditor(project);
    }

    @Override
    public @NotNull String getEditorTypeId() {
        return EDITOR_TYPE_ID;
    }

    @Override
    public @NotNull FileEditorPolicy getPolicy() {
        return FileEditorPolicy.NONE;
    }

    @Override
    public boolean isDumbAware() {
        // Lets the placeholder open while the project is still indexing.
        return true;
    }
}
