// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.actions;

import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiUtilBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An editor action that runs a CodeInsightActionHandler on the editor's file. */
public abstract class CodeInsightAction extends AnAction {
	@Override
	public void actionPerformed(@NotNull AnActionEvent e) {
		Project project = e.getProject();
		if (project == null) {
			return;
		}
		Editor editor = getEditor(e.getDataContext(), project, false);
		if (editor != null) {
			actionPerformedImpl(project, editor);
		}
	}

	public void actionPerformedImpl(@NotNull Project project, Editor editor) {
		if (editor == null) {
			return;
		}
		PsiFile file = PsiUtilBase.getPsiFileInEditor(editor, project);
		if (file == null) {
			return;
		}
		// The editor's file is not checked for being writable here, so the handler runs even on a
		// read-only file, unlike the IntelliJ Platform, which first tries to make the file
		// writable and stops if it cannot.
		CodeInsightActionHandler handler = getHandler();
		Runnable action = () -> handler.invoke(project, editor, file);
		CommandProcessor.getInstance().executeCommand(project, () -> {
			if (handler.startInWriteAction()) {
				ApplicationManager.getApplication().runWriteAction(action);
			} else {
				action.run();
			}
		}, getCommandName(), null);
	}

	@Override
	public void update(@NotNull AnActionEvent e) {
		Presentation presentation = e.getPresentation();
		Project project = e.getProject();
		Editor editor = project != null ? getEditor(e.getDataContext(), project, true) : null;
		PsiFile file = editor != null ? PsiUtilBase.getPsiFileInEditor(editor, project) : null;
		if (file == null) {
			presentation.setEnabled(false);
			return;
		}
		update(presentation, project, editor, file);
	}

	protected void update(@NotNull Presentation presentation, @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
		presentation.setEnabled(true);
	}

	protected @Nullable Editor getEditor(@NotNull DataContext dataContext, @NotNull Project project, boolean forUpdate) {
		return CommonDataKeys.EDITOR.getData(dataContext);
	}

	protected @NotNull String getCommandName() {
		String text = getTemplateText();
		return text != null ? text : "";
	}

	protected abstract @NotNull CodeInsightActionHandler getHandler();
}
