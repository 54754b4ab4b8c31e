// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.refactoring.copy;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Asks for the name of the copy of one file or directory (and shows where it goes). */
public class CopyFilesOrDirectoriesDialog extends DialogWrapper {
	private final JTextField nameField = new JTextField(30);
	private final PsiDirectory targetDirectory;

	public CopyFilesOrDirectoriesDialog(@NotNull PsiElement[] elements, @Nullable PsiDirectory defaultTargetDirectory,
			@NotNull Project project, boolean doClone) {
		super(project, true);
		this.targetDirectory = defaultTargetDirectory;
		if (elements.length == 1 && elements[0] instanceof PsiFileSystemItem) {
			nameField.setText(((PsiFileSystemItem) elements[0]).getName());
		}
		setTitle(doClone ? "Clone" : "Copy");
		init();
	}

	@Override
	protected JComponent createCenterPanel() {
		JPanel labels = new JPanel(new GridLayout(0, 1));
		JPanel fields = new JPanel(new GridLayout(0, 1));
		labels.add(new JLabel("New name: "));
		fields.add(nameField);
		labels.add(new JLabel("To directory: "));
		// The target directory is only shown here as read-only text and cannot be changed, unlike
		// the platform's dialog, which lets the user pick or type a target directory.
		fields.add(new JLabel(targetDirectory != null ? targetDirectory.getVirtualFile().getPresentableUrl() : ""));
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(labels, BorderLayout.WEST);
		panel.add(fields, BorderLayout.CENTER);
		return panel;
	}

	@Override
	public JComponent getPreferredFocusedComponent() {
		return nameField;
	}

	public @NotNull String getNewName() {
		return nameField.getText().trim();
	}
}
