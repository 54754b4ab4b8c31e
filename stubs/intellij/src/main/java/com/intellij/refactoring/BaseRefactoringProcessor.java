// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// A refactoring run: find the usages, then change them. The base finds no usages (a subclass finds its own); a run
// reports success through the callback, then performs the subclass's change with the usages found.
package com.intellij.refactoring;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.project.Project;
import com.intellij.usageView.UsageInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseRefactoringProcessor implements Runnable {
	protected final Project myProject;
	private Runnable prepareSuccessfulCallback;
	private boolean previewUsages;

	protected BaseRefactoringProcessor(@NotNull Project project) {
		this.myProject = project;
	}

	/** Called on the Swing thread once the usages are found and before anything is changed. */
	public void setPrepareSuccessfulSwingThreadCallback(@Nullable Runnable callback) {
		this.prepareSuccessfulCallback = callback;
	}

	/** There is no usage preview in the stand-in; the flag is kept only as set. */
	public void setPreviewUsages(boolean previewUsages) {
		this.previewUsages = previewUsages;
	}

	protected @NotNull UsageInfo[] findUsages() {
		return new UsageInfo[0];
	}

	protected abstract void performRefactoring(@NotNull UsageInfo[] usages);

	protected @NotNull String getCommandName() {
		return getClass().getSimpleName();
	}

	@Override
	public void run() {
		UsageInfo[] usages = findUsages();
		ApplicationManager.getApplication().invokeLater(() -> {
			if (prepareSuccessfulCallback != null) {
				prepareSuccessfulCallback.run();
			}
			CommandProcessor.getInstance().executeCommand(myProject,
					() -> ApplicationManager.getApplication().runWriteAction(() -> performRefactoring(usages)), getCommandName(), null);
		});
	}
}
