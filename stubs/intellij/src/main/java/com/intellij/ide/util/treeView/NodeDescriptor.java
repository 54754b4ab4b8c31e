// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.util.treeView;

import com.intellij.openapi.project.Project;

import java.awt.Color;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

/** A tree node's element, shown text, colour and icon. */
public abstract class NodeDescriptor {
	protected final Project myProject;
	private final NodeDescriptor myParentDescriptor;
	protected String myName;
	protected Color myColor;
	private Icon myIcon;

	public NodeDescriptor(@Nullable Project project, @Nullable NodeDescriptor parentDescriptor) {
		myProject = project;
		myParentDescriptor = parentDescriptor;
	}

	public @Nullable NodeDescriptor getParentDescriptor() {
		return myParentDescriptor;
	}

	public @Nullable Icon getIcon() {
		return myIcon;
	}

	public void setIcon(@Nullable Icon icon) {
		myIcon = icon;
	}

	/** Recomputes what is shown; true when it changed. */
	public abstract boolean update();

	public abstract @Nullable Object getElement();

	@Override
	public String toString() {
		return myName;
	}
}
