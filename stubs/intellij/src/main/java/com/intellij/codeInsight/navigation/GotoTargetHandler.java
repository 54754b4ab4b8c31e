// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.navigation;

import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.navigation.ItemPresentation;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.List;

import javax.swing.JOptionPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Goes to the targets found for the caret: straight to a single one, after a plain choice among several. */
public abstract class GotoTargetHandler implements CodeInsightActionHandler {
	@Override
	public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
		GotoData data = getSourceAndTargetElements(editor, file);
		// With no data or no targets the stub just returns, while the platform handler shows a
		// not-found hint in the editor.
		if (data == null || data.targets.length == 0) {
			return;
		}
		PsiElement target = data.targets[0];
		if (data.targets.length > 1) {
			String[] names = new String[data.targets.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = (i + 1) + ". " + describe(data.targets[i]);
			}
			// The stub asks with a modal Swing dialog of numbered descriptions. The platform shows
			// a popup list instead, and that list also offers the additional actions, which this
			// stub never shows.
			Object choice = JOptionPane.showInputDialog(editor.getComponent(), "Choose a target", "Go To",
					JOptionPane.PLAIN_MESSAGE, null, names, names[0]);
			if (choice == null) {
				return;
			}
			target = data.targets[java.util.Arrays.asList(names).indexOf(choice)];
		}
		navigate(project, target);
	}

	@Override
	public boolean startInWriteAction() {
		return false;
	}

	protected abstract @Nullable GotoData getSourceAndTargetElements(@NotNull Editor editor, PsiFile file);

	private static String describe(PsiElement element) {
		if (element instanceof NavigationItem) {
			ItemPresentation p = ((NavigationItem) element).getPresentation();
			if (p != null && p.getPresentableText() != null) {
				return p.getPresentableText() + (p.getLocationString() != null ? " (" + p.getLocationString() + ")" : "");
			}
		}
		PsiFile file = element.getContainingFile();
		return element.getText() + (file != null ? " (" + file.getName() + ")" : "");
	}

	private static void navigate(Project project, PsiElement target) {
		if (target instanceof Navigatable && ((Navigatable) target).canNavigate()) {
			((Navigatable) target).navigate(true);
			return;
		}
		PsiFile file = target.getContainingFile();
		VirtualFile vf = file != null ? file.getVirtualFile() : null;
		if (vf != null) {
			new OpenFileDescriptor(project, vf, Math.max(0, target.getTextOffset())).navigate(true);
		}
	}

	/** The element at the caret and the places to go to from it. */
	public static class GotoData {
		public final PsiElement source;
		public final PsiElement[] targets;
		public final List<AdditionalAction> additionalActions;

		public GotoData(@NotNull PsiElement source, @NotNull PsiElement[] targets, @NotNull List<AdditionalAction> additionalActions) {
			this.source = source;
			this.targets = targets;
			this.additionalActions = additionalActions;
		}
	}

	/** An extra entry offered next to the targets (the stand-in offers none). */
	public interface AdditionalAction {
	}
}
