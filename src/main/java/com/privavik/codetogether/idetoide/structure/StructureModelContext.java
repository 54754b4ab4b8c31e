/*
 * Holds the editor, file and LSP event manager for one structure view, and derives from the
 * manager the document URI and the IDE document for that URI. Without a manager both stay null.
 * isValid is true only with a non-empty URI, a resolved document and an editor.
 */
package com.privavik.codetogether.idetoide.structure;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.Nullable;
import org.wso2.lsp4intellij.editor.EditorEventManager;
import org.wso2.lsp4intellij.utils.FileUtils;

public class StructureModelContext {
    public final Editor editor;
    public final PsiFile psiFile;
    public final EditorEventManager manager;

    public final String uri;
    public final Document document;

    public StructureModelContext(@Nullable Editor editor,
                                 PsiFile psiFile,
                                 @Nullable EditorEventManager manager) {
        this.editor = editor;
        this.psiFile = psiFile;
        if (manager != null) {
            uri = manager.getIdentifier().getUri();
            VirtualFile file = FileUtils.virtualFileFromURI(uri);
            // If the URI resolves to no virtual file, document stays null and isValid returns
            // false.
            document = file != null ? FileDocumentManager.getInstance().getDocument(file) : null;
        } else {
            this.uri = null;
            this.document = null;
        }
        this.manager = manager;
    }

    public boolean isValid() {
        // The manager itself is not checked here, but a non-null uri can only come from a present
        // manager.
        return uri != null && !uri.isEmpty() && document != null && editor != null;
    }
}
