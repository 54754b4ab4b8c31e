// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.actions;

import com.intellij.lang.Language;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.lineIndent.LineIndentProvider;

/**
 * Enter in the selected editor (EditorEnter): a line break at the caret, then the new line's indent from the first
 * registered lineIndentProvider suitable for the file's language (none: no indent); the caret goes after it.
 */
public class EnterAction extends AnAction {
    private static final ExtensionPointName<LineIndentProvider> PROVIDERS = ExtensionPointName.create("com.intellij.lineIndentProvider");

    public EnterAction() {
        super("Enter");
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        Project project = e.getProject();
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        if (editor == null) {
            return;
        }
        WriteCommandAction.runWriteCommandAction(project, () -> {
            // Any selection stays and the break goes at the caret; the platform's Enter replaces
            // the selection first.
            int offset = editor.getCaretModel().getOffset() + 1;
            editor.getDocument().insertString(offset - 1, "\n");
            PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            Language language = file != null ? file.getLanguage() : null;
            String indent = PROVIDERS.getExtensionList().stream().filter(p -> p.isSuitableFor(language)).findFirst()
                    .map(p -> p.getLineIndent(project, editor, language, offset)).orElse(null);
            if (indent != null) {
                editor.getDocument().insertString(offset, indent);
            }
            editor.getCaretModel().moveToOffset(offset + (indent != null ? indent.length() : 0));
        });
    }
}
