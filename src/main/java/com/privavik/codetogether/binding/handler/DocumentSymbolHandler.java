/*
 * Answers document-symbol (outline) requests by building the IDE's tree-based structure view model
 * for a file and turning that tree into nested DocumentSymbol objects. Each request becomes a
 * DeferredTask on this handler's timer and runs about one second later. Context creation runs in
 * one read action and model building and conversion in another. The builder comes from the file's
 * open primary editor if there is one, otherwise from the structure view provider or a temporary
 * editor. Each tree node whose value is a PSI element becomes a symbol whose kind comes from
 * KindFactory.
 */
package com.privavik.codetogether.binding.handler;

import com.privavik.codetogether.idetoide.util.FileEditorProviderManagerWrapper;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.eclipse.lsp4j.DocumentSymbol;
import com.privavik.eclipse.lsp4j.DocumentSymbolParams;
import com.privavik.eclipse.lsp4j.SymbolInformation;
import com.privavik.eclipse.lsp4j.jsonrpc.messages.Either;
import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.PersistentFSConstants;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DocumentSymbolHandler extends AbstractHandler {

    /**
     * Children are gathered only while depth < 10, so top-level symbols are depth 0 and a symbol
     * at depth 10 never gets children, for at most 11 nested levels.
     */
    private static final int MAX_DEPTH = 10;

    /**
     * Passed to every outline task this handler schedules, so all of them run on this one timer.
     */
    private final Timer outlineDeferredTimer = new Timer();

    public DocumentSymbolHandler(Session session) {
        super(session);
    }

    /**
     * Completes the result with top-level symbols, each wrapped as the right side of an Either.
     * The work is only scheduled here, so the future completes on the timer thread after the 1000
     * ms delay, not during this call.
     */
    public void documentSymbol(DocumentSymbolParams params, CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> result) {

        DeferredTask outlineTask = new DeferredTask() {

            @Override
            protected void run() {
                // Resolving the text document reads PSI and VFS state, so it is wrapped in a read
                // action.
                LanguageContext context = ReadAction.compute(() -> createContext(params.getTextDocument()));
                if (context.isValid()) {

                    ReadAction.run(() -> {
                        assert (context.file != null);
                        // When no tree-based builder is available, this lambda does nothing and
                        // the empty completion below answers the request.
                        createStructureViewBuilder(context.file).ifPresent(builder -> {

                            // The model is created without an editor; only its root's children are
                            // read.
                            StructureViewModel model = builder.createStructureViewModel(null);
                            TreeElement[] elements = model.getRoot().getChildren();

                            // Non-structure-view children are dropped, and so are nulls returned
                            // for wrapper nodes that cannot be collapsed.
                            List<DocumentSymbol> symbols = Stream.of(elements) //
                                    .filter(e -> (e instanceof StructureViewTreeElement)) //
                                    .map(e -> createDocumentSymbol((StructureViewTreeElement) e, context.document, 0)) //
                                    .filter(Objects::nonNull) //
                                    .collect(Collectors.toList());

                            result.complete(symbols.stream() //
                                    .map(Either::<SymbolInformation, DocumentSymbol> forRight) //
                                    .collect(Collectors.toList()));
                        });
                    });
                }
                // Runs even after symbols were delivered, but a CompletableFuture keeps its first
                // value. This line only takes effect when the context was invalid or no builder
                // was found.
                result.complete(Collections.emptyList());
            }
        };

        outlineTask.overrideTimer(this.outlineDeferredTimer);
        outlineTask.schedule(1000L);
    }

    /**
     * The range covers the PSI element's whole text range, and the selection range comes from
     * findSelectionRange. Returns null for a non-PSI node unless it has exactly one structure-view
     * child.
     */
    @Nullable
    private DocumentSymbol createDocumentSymbol(StructureViewTreeElement element, Document document, int depth) {
        
        Object value = element.getValue();
        if (value instanceof PsiElement) {

            DocumentSymbol symbol = new DocumentSymbol();
            String name = element.getPresentation().getPresentableText();
            symbol.setName(name);
            PsiElement psiElement = (PsiElement) element.getValue();
            symbol.setRange(fromTextRange(psiElement.getTextRange(), document));
            symbol.setSelectionRange(findSelectionRange(psiElement, document));
            symbol.setKind(KindFactory.getSymbolKind(psiElement));

            TreeElement[] children = element.getChildren();
            if (children.length > 0 && depth < MAX_DEPTH) {
                // Excluding a child equal to its parent stops a node that lists itself from
                // recursing into itself.
                symbol.setChildren(Stream.of(children) //
                        .filter(c -> (c instanceof StructureViewTreeElement) && !element.equals(c)) //
                        .map(c -> createDocumentSymbol((StructureViewTreeElement) c, document, depth + 1)) //
                        .filter(Objects::nonNull) //
                        .collect(Collectors.toList()));
            }

            return symbol;
        } else {
            // A non-PSI wrapper with a single child is skipped over. Its child is converted at the
            // same depth, so wrappers do not count toward MAX_DEPTH.
            if(element.getChildren().length == 1) {
                TreeElement child = element.getChildren()[0];
                if(child instanceof StructureViewTreeElement) {
                    return createDocumentSymbol((StructureViewTreeElement)child, document, depth);
                }
            }
        }

        return null;
    }

    /**
     * Returns empty for files over the size limit, non-tree builders, or files with no editor
     * provider, and each of those yields an empty outline.
     */
    private Optional<TreeBasedStructureViewBuilder> createStructureViewBuilder(@NotNull VirtualFile file) {
        // Files larger than the IDE's intellisense size limit get no outline at all.
        if(file.getLength() > PersistentFSConstants.getMaxIntellisenseFileSize())
            return Optional.empty();

        // try to grab the created text editor
        TextEditor existingEditor = EditorUtils.getPrimaryEditorFor(file, session.project).orElse(null);
        if (existingEditor != null) {
            StructureViewBuilder builder = existingEditor.getStructureViewBuilder();
            if (builder instanceof TreeBasedStructureViewBuilder) {
                return Optional.of((TreeBasedStructureViewBuilder) builder);
            } else
                return Optional.empty();
        }

        // create and dispose of the builder
        Project project = this.session.project;
        FileEditorProvider[] providers = FileEditorProviderManagerWrapper.getProviders(project, file);
        // Only the first provider for the file is consulted, and its type decides which branch
        // builds the structure view.
        FileEditorProvider provider = providers.length == 0 ? null : providers[0];
        if(provider == null)
            return Optional.empty();

        if (provider instanceof TextEditorProvider) {
            // For text editors the builder is made directly from the file type, so no editor has
            // to be created.
            StructureViewBuilder builder = StructureViewBuilder.PROVIDER.getStructureViewBuilder(file.getFileType(), file, project);
            if (builder instanceof TreeBasedStructureViewBuilder) {
                return Optional.of((TreeBasedStructureViewBuilder) builder);
            } else
                return Optional.empty();
        } else {
            // Other providers only expose a builder through a real editor. It is created here and
            // disposed in the finally block on every path, including when the builder is not
            // tree-based.
            FileEditor editor = provider.createEditor(project, file);
            try {
                StructureViewBuilder builder = editor.getStructureViewBuilder();
                if (builder instanceof TreeBasedStructureViewBuilder) {
                    return Optional.of((TreeBasedStructureViewBuilder) builder);
                } else
                    return Optional.empty();
            } finally {
                Disposer.dispose(editor);
            }
        }
    }
}
