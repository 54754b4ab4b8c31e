/*
 * Routes goto-implementation through the language server while a session is active.
 * actionPerformed starts a background read task. That task builds a placeholder target element
 * around the word at the caret and asks the event manager for implementations, then returns to the
 * UI thread to call showResults. showResults wraps both in a custom handler so the IDE's standard
 * implementation navigation presents the server's results instead of searching PSI. The update
 * overloads enable the action only for session files that support implementations, and outside a
 * session everything defers to the superclass.
 */
package org.wso2.lsp4intellij.actions;

import com.privavik.codetogether.idetoide.filesystem.SessionVirtualFile;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.util.CapabilityUtils;
import com.privavik.codetogether.util.TaskUtils;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.codeInsight.navigation.GotoImplementationHandler;
import com.intellij.codeInsight.navigation.GotoTargetHandler;
import com.intellij.codeInsight.navigation.actions.GotoImplementationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.DocCommandGroupId;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.CharPattern;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiUtilBase;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.wso2.lsp4intellij.contributors.psi.LSPPsiElement;
import org.wso2.lsp4intellij.editor.EditorEventManager;
import org.wso2.lsp4intellij.editor.EditorEventManagerBase;

/**
 * Goto implementation action handling if we have a session else falling back to the default one.
 */
public class LSPGotoImplementationAction extends GotoImplementationAction {

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if(project == null) {
            super.actionPerformed(e);
            return;
        }
        Editor editor = getEditor(e.getDataContext(), project, false);
        Optional<ClSession> session = ClSessionManager.getInstance().getFor(project);
        // Both a resolvable editor and an active session are required; if either is missing, the
        // stock implementation search runs instead.
        if(editor == null || !session.isPresent()) {
            super.actionPerformed(e);
            return;
        }
        EditorEventManager manager = EditorEventManagerBase.forEditor(editor);
        // A missing event manager means the action silently does nothing.
        if(manager != null) {
            TaskUtils.runBackgroundReadTask("Resolving implementations...", () -> {
                int offset = editor.getCaretModel().getOffset();
                PsiElement targetElement = prepareTargetElement(offset, manager);
                List<PsiElement> implementations = manager.implementations(offset);
                // Showing the results touches editor UI, so it is posted back to the UI thread
                // after the background lookup finishes.
                UIUtils.runInUIAsync(() -> {
                    showResults(project, editor, targetElement, implementations);
                });
            }, project);
        }
    }

    /**
     * The session is checked again here because it may have ended while the background task ran;
     * in that case the default implementation search runs for this editor.
     */
    public void showResults(@NotNull Project project, Editor editor, PsiElement targetElement, @Nullable List<PsiElement> implementations) {
        Optional<ClSession> session = ClSessionManager.getInstance().getFor(project);
        if(!session.isPresent()) {
            super.actionPerformedImpl(project, editor);
            return;
        }
        // Without an editor or a PSI file there is nothing to anchor the navigation to, so the
        // results are dropped.
        if(editor == null) {
            return;
        }
        PsiFile psiFile = PsiUtilBase.getPsiFileInEditor(editor, project);
        if(psiFile == null) {
            return;
        }

        // The handler is given the precomputed target and results, so invoking it does not search
        // for implementations itself.
        CodeInsightActionHandler handler = new CustomGotoImplementationHandler(targetElement, implementations);
        // This runs as an undoable command tied to the editor's document, using the none group id
        // so it isn't merged with neighbouring commands.
        CommandProcessor.getInstance().executeCommand(project, () -> {
            final Runnable action = () -> handler.invoke(project, editor, psiFile);
            // The handler runs inside a write action only when it asks to start in one.
            if (handler.startInWriteAction()) {
                ApplicationManager.getApplication().runWriteAction(action);
            } else {
                action.run();
            }
        }, this.getCommandName(), DocCommandGroupId.noneGroupId(editor.getDocument()), editor.getDocument());
    }

    @Override
    protected void update(@NotNull Presentation presentation, @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        Optional<ClSession> session = ClSessionManager.getInstance().getFor(project);
        if(session.isPresent()) {
            presentation.setVisible(true);
            boolean enabled = false;
            VirtualFile virtualFile = file.getVirtualFile();
            if(virtualFile instanceof SessionVirtualFile) {
                SessionVirtualFile cssFile = (SessionVirtualFile) virtualFile;
                enabled = cssFile.isSupported(CapabilityUtils.Capability.IMPLEMENTATION);
            }
            presentation.setEnabled(enabled);
        } else {
            super.update(presentation, project, editor, file);
        }
    }

    @Override
    public void update(@NotNull AnActionEvent event) {
        Optional<ClSession> session = ClSessionManager.getInstance().getFor(event.getProject());
        if(session.isPresent()) {
            Presentation presentation = event.getPresentation();
            presentation.setVisible(true);
            VirtualFile current = event.getData(CommonDataKeys.VIRTUAL_FILE);
            boolean enabled = false;
            if(current instanceof SessionVirtualFile) {
                SessionVirtualFile cssFile = (SessionVirtualFile) current;
                enabled = cssFile.isSupported(CapabilityUtils.Capability.IMPLEMENTATION);
            }
            presentation.setEnabled(enabled);
        } else {
            super.update(event);
        }
    }

    /*
        Create a dummy LSPPsiElement for the GotoData target
     */
    private PsiElement prepareTargetElement(int offset, EditorEventManager manager) {
        // The PSI file is looked up here so that the placeholder element can belong to the
        // document's file.
        Document doc = manager.getDocument();
        PsiDocumentManager psiDocManager = PsiDocumentManager.getInstance(manager.getProject());
        PsiFile psiFile = psiDocManager.getPsiFile(doc);

        CharSequence text = doc.getImmutableCharSequence();
        // The scan walks back from the character before the caret over letters and digits, and
        // start++ then steps forward onto the first word character. For "foo bar;" with the caret
        // at 5, start stops at the space (3) and becomes 4.
        int start = offset - 1;
        CharPattern pattern = CharPattern.letterOrDigitCharacter();
        while (start >= 0 && pattern.accepts(text.charAt(start))) {
            start--;
        }
        start++;

        // The scan then walks forward from the caret to the first non-word character. In the same
        // example, end goes 5, 6, 7 and stops at ';', giving the range 4..7, "bar". A caret
        // between two non-word characters gives an empty range.
        int end = offset;
        while (end < text.length() && pattern.accepts(text.charAt(end))) {
            end++;
        }
        // A word that runs to the very end of the document makes end equal to the text length, so
        // no element is built and the caller falls back to the file as source.
        if(start < 0 || end >= text.length()) {
            return null;
        }
        String textAtOffset = doc.getText(new TextRange(start, end));
        // The placeholder only carries the word text, the project, its offsets and the file, and
        // serves as the source element in the navigation data.
        return new LSPPsiElement(textAtOffset, manager.getProject(), start, end, psiFile);
    }


    /**
     * Overrides the source-and-target lookup so that navigation shows results the language server
     * already supplied.
     */
    private static class CustomGotoImplementationHandler extends GotoImplementationHandler {

        private final List<PsiElement> results;
        private final PsiElement target;

        public CustomGotoImplementationHandler(PsiElement target, @Nullable List<PsiElement> results) {
            this.results = results;
            this.target = target;
        }

        @Nullable
        public GotoTargetHandler.GotoData getSourceAndTargetElements(@NotNull Editor editor, PsiFile file) {
            // Null results become an empty array, so the navigation receives no targets rather
            // than failing.
            PsiElement[] targets = results != null ? results.toArray(new PsiElement[0]) : new PsiElement[0];
            // When no placeholder could be built, the whole file stands in as the source element;
            // the last constructor argument is an empty list.
            return new GotoTargetHandler.GotoData(target != null ? target : file, targets, Collections.emptyList());
        }
    }
}
