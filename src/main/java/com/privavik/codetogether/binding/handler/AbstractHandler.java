/*
 * Shared base for the feature handlers: it holds the session, runs work on IDE threads while
 * making sure the caller's future is completed, and converts PSI elements and offsets into
 * protocol locations and ranges. Each run helper logs any Exception from the work and, in a
 * finally block, completes the future with null if the work left it open, so a request that fails
 * or finds nothing still gets an answer. LanguageContext resolves a URI, identifier or PSI element
 * to a virtual file, its document and its PSI file; isValid must hold before the lookup methods
 * are used, since they dereference psiFile and document. Positions become offsets as line-start
 * offset plus character, and fromTextRange maps offsets back.
 */
package com.privavik.codetogether.binding.handler;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.eclipse.lsp4j.Location;
import com.privavik.eclipse.lsp4j.Position;
import com.privavik.eclipse.lsp4j.PositionContext;
import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.TextDocumentIdentifier;
import com.privavik.eclipse.lsp4j.TextDocumentPositionParams;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractHandler {

    /**
     * Its project owns background tasks and is used for PSI and document lookups; its modules map
     * files to and from URIs.
     */
    protected Session session;

    public AbstractHandler(Session session) {
        this.session = session;
    }

    protected LanguageContext createContext(TextDocumentIdentifier id) {
        return new LanguageContext(id, this.session);
    }

    protected LanguageContext createContext(String uri) {
        return new LanguageContext(uri, this.session);
    }

    protected LanguageContext createContext(PsiElement element) {
        return new LanguageContext(element, this.session);
    }

    /**
     * Runs the work as a backgroundable task on a non-UI thread inside a read action, so PSI may
     * be read there. Example: if the runnable finds no element and returns without completing the
     * future, the finally block completes it with null.
     */
    protected void runBackgroundReadTask(String title, Runnable runnable, CompletableFuture<?> result) {
        ProgressManager.getInstance().run(new Task.Backgroundable(session.project, title) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                try {
                    // The read action is needed because PSI is read off the UI thread; exceptions
                    // from inside it are logged, not rethrown.
                    ReadAction.run(runnable::run);
                } catch (Exception e) {
                    CodeTogetherCore.log(e);
                } finally {
                    if (!result.isDone()) {
                        result.complete(null);
                    }
                }
            }
        });
    }

    /**
     * Same as runBackgroundReadTask but without a read action, so any PSI or document access in
     * the runnable must take its own lock.
     */
    protected void runBackgroundTask(String title, Runnable runnable, CompletableFuture<?> result) {
        ProgressManager.getInstance().run(new Task.Backgroundable(session.project, title) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                try {
                    runnable.run();
                } catch (Exception e) {
                    CodeTogetherCore.log(e);
                } finally {
                    if (!result.isDone()) {
                        result.complete(null);
                    }
                }
            }
        });
    }

    /**
     * Queues the work on the UI thread via invokeLater and returns at once; it takes no write lock
     * itself, so document or PSI changes inside the runnable need their own write action.
     */
    protected void runWriteTask(Runnable runnable, CompletableFuture<?> result) {
        ApplicationManager.getApplication().invokeLater(() -> {
            try {
                runnable.run();
            } catch (Exception e) {
                CodeTogetherCore.log(e);
            } finally {
                if (!result.isDone()) {
                    result.complete(null);
                }
            }
        });
    }

    /**
     * Runs synchronously on the calling thread under a read action, so the future is already
     * complete when this returns.
     */
    protected void runReadTask(Runnable runnable, CompletableFuture<?> result) {
        ReadAction.run(() -> {
            try {
                runnable.run();
            } catch (Exception e) {
                CodeTogetherCore.log(e);
            } finally {
                if (!result.isDone()) {
                    result.complete(null);
                }
            }
        });
    }

    /**
     * Overloads default matchingText to null and includeExternal to false.
     */
    protected Optional<Location> getLocationOf(PsiElement element) {
        return getLocationOf(element, null, false);
    }

    protected Optional<Location> getLocationOf(PsiElement element, String matchingText) {
        return getLocationOf(element, matchingText, false);
    }

    protected Optional<Location> getLocationOf(PsiElement element, boolean includeExternal) {
        return getLocationOf(element, null, includeExternal);
    }

    /**
     * Builds a context from the element's file; an invalid context gives empty. The URI comes from
     * session.modules; when that is null, the file's own URL is used only if includeExternal is
     * set, else the result is empty.
     */
    protected Optional<Location> getLocationOf(PsiElement element, @Nullable String matchingText, boolean includeExternal) {
        LanguageContext context = createContext(element);
        if (context.isValid()) {
            // The range is computed before the URI check, so it is also used for the external-file
            // case.
            Range range = findSelectionRange(element, matchingText, context.document);
            String defUri = session.modules.toURI(context.file);
            if (defUri == null) {
                if (includeExternal) {
                    // element might be part of a library that is not part of the current project,
                    // in this case -> try to extract URI from VirtualFile directly
                    assert context.file != null;
                    return Optional.of(new Location(context.file.getUrl(), range));
                } else {
                    return Optional.empty();
                }
            }
            return Optional.of(new Location(defUri, range));
        }
        return Optional.empty();
    }

    @NotNull
    protected Range findSelectionRange(PsiElement element, Document document) {
        return findSelectionRange(element, null, document);
    }

    /**
     * Selects the element's name when the document text at its offset matches it, else an empty
     * range at the offset. Example: offset 120 and name "foo" select 120..123 if the text there is
     * "foo", otherwise 120..120. A negative offset gives 0..0.
     */
    @NotNull
    protected Range findSelectionRange(PsiElement element, @Nullable String matchingText, Document document) {
        TextRange range = null;
        int offset = element.getTextOffset();
        if (offset >= 0) {
            String elementName;
            // A named element's own name wins; matchingText is used only for elements without one.
            if (element instanceof PsiNamedElement) {
                elementName = ((PsiNamedElement) element).getName();
            } else {
                elementName = matchingText;
            }
            if (elementName != null) {
                TextRange nameRange = new TextRange(offset, offset + elementName.length());
                String match = document.getText(nameRange);
                if (match.equals(elementName)) {
                    range = nameRange;
                } else {
                    // A mismatched name still yields a caret position at the element's offset
                    // rather than a wrong-length selection.
                    range = new TextRange(offset, offset);
                }
            }
            if (range == null) {
                range = new TextRange(offset, offset);
            }
        } else {
            range = new TextRange(0, 0);
        }
        return fromTextRange(range, document);
    }

    protected Range fromTextRange(TextRange textRange, Document document) {
        Range range = new Range();

        int start = textRange.getStartOffset();
        int startLine = document.getLineNumber(start);
        int startLineOffset = document.getLineStartOffset(startLine);
        range.setStart(new Position(startLine, start - startLineOffset));

        int end = textRange.getEndOffset();
        int endLine = document.getLineNumber(end);
        int endLineOffset = document.getLineStartOffset(endLine);
        range.setEnd(new Position(endLine, end - endLineOffset));

        return range;
    }

    /**
     * Returns -1 when the params carry no position context; callers must treat -1 as no offset.
     */
    protected int resolveOffset(TextDocumentPositionParams params) {
        PositionContext positionContext = params.getPositionContext();
        if (positionContext != null) {
            String uri = params.getTextDocument().getUri();
            return resolveOffset(uri, positionContext);
        } else {
            return -1;
        }
    }

    /**
     * The offset returned is whatever EditorUtils computes for this URI and context.
     */
    protected int resolveOffset(String uri, PositionContext positionContext) {
        return EditorUtils.resolvePositionContext(uri, positionContext);
    }

    //---- Helper classes
    protected static class LanguageContext {
        /**
         * Any of these may be null; call isValid before using the lookup methods.
         */
        final PsiFile psiFile;
        final VirtualFile file;
        final Document document;

        private LanguageContext(TextDocumentIdentifier id, Session session) {
            this(id.getUri(), session);
        }

        /**
         * The file is resolved first; when it is null, document and PSI file stay null as well.
         */
        private LanguageContext(String uri, Session session) {
            this.file = findFile(uri, session);
            this.document = getDocumentForFile(this.file, session.project);
            this.psiFile = this.file != null ? PsiManager.getInstance(session.project).findFile(this.file) : null;
        }

        /**
         * The PSI file comes straight from the element; a PSI file with no virtual file leaves
         * file and document null.
         */
        private LanguageContext(PsiElement element, Session session) {
            this.psiFile = element.getContainingFile();
            this.file = this.psiFile != null ? psiFile.getVirtualFile() : null;
            this.document = getDocumentForFile(this.file, session.project);
        }

        boolean isValid() {
            return this.psiFile != null && this.file != null && this.document != null;
        }

        PsiReference findReferenceAt(Position position) {
            int offset = getOffset(position);
            return findReferenceAt(offset);
        }

        /**
         * If nothing is found and offset is above 0, retries one character earlier when the
         * element at the offset is whitespace or a punctuation token whose text occurs in the
         * list. Example: with "foo(" and the offset on "(", the retry lands inside "foo".
         */
        PsiReference findReferenceAt(int offset) {
            PsiReference reference = this.psiFile.findReferenceAt(offset);
            if (reference == null && offset > 0) {
                // try again one char in the front in case we're right at the end of the term
                PsiElement element = this.psiFile.findElementAt(offset);
                if (element != null) {
                    String nextText = element.getText().trim();
                    // contains tests for a substring, so multi-character tokens such as "!=" also
                    // qualify for the retry.
                    if (nextText.isEmpty() || "[(){}!=<>?:;\"'|\\/~-=+^*,.".contains(nextText)) {
                        offset--;
                        reference = this.psiFile.findReferenceAt(offset);
                    }
                }
            }
            return reference;
        }

        PsiElement findElementAt(Position position) {
            int offset = getOffset(position);
            return findElementAt(offset);
        }

        PsiElement findElementAt(int offset) {
            return this.psiFile.findElementAt(offset);
        }

        Optional<PsiElement> findTargetElementAt(Position position) {
            int offset = getOffset(position);
            return findTargetElementAt(offset);
        }

        /**
         * Takes the leaf at the offset and looks at its parent: a reference parent is resolved to
         * its target, any other parent is returned as is. No leaf, no parent or an unresolved
         * reference gives empty.
         */
        Optional<PsiElement> findTargetElementAt(int offset) {
            PsiElement targetElement = null;
            PsiElement currentElement = findElementAt(offset);
            if (currentElement != null && currentElement.getParent() != null) {
                PsiElement parentElement = currentElement.getParent();
                if (parentElement instanceof PsiReference) {
                    targetElement = ((PsiReference) parentElement).resolve();
                } else {
                    targetElement = parentElement;
                }
            }
            return targetElement != null ? Optional.of(targetElement) : Optional.empty();
        }

        int getOffset(Position position) {
            return this.document.getLineStartOffset(position.getLine()) + position.getCharacter();
        }

        private Document getDocumentForFile(VirtualFile file, Project project) {
            if (file != null) {
                // Prefers the document EditorUtils returns and falls back to FileDocumentManager
                // when it returns none.
                return EditorUtils.getDocument(file, project).orElseGet(() -> FileDocumentManager.getInstance().getDocument(file));
            } else {
                return null;
            }
        }

        /**
         * Tries the session's modules first; otherwise parses the URI, picks the virtual file
         * system named by its scheme and looks up the path, accepting the file only if it lies in
         * project content or library classes or sources. Any exception, such as a malformed URI,
         * yields null.
         */
        private VirtualFile findFile(String uri, Session session) {
            Optional<VirtualFile> localMatch = session.modules.findFile(uri);
            if (localMatch.isPresent()) {
                return localMatch.get();
            } else {
                // try to lookup a file that exist on the file system (e.g. a class file from the Java SDK)
                try {
                    URI uriObj = new URI(uri);
                    String scheme = uriObj.getScheme();
                    // A URI without a scheme cannot name a file system, so the lookup is skipped
                    // and null is returned.
                    if (scheme != null && !scheme.isEmpty()) {
                        VirtualFileSystem fs = VirtualFileManager.getInstance().getFileSystem(scheme);
                        if (fs != null) {
                            VirtualFile candidate = fs.findFileByPath(uriObj.getPath());
                            if (candidate != null && isProjectOrLibraryFile(candidate, session.project)) {
                                return candidate;
                            }
                        }
                    }
                } catch (Exception e) {
                    // ignore errors
                }
                return null;
            }
        }

        /**
         * True for project content and for library classes or sources; any other file on the file
         * system is rejected.
         */
        private static boolean isProjectOrLibraryFile(VirtualFile file, Project project) {
            ProjectFileIndex index = ProjectRootManager.getInstance(project).getFileIndex();
            return index.isInContent(file) || index.isInLibraryClasses(file) || index.isInLibrarySource(file);
        }
    }
}
