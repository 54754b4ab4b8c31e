// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.structureView;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public interface StructureView extends Disposable {
	@NotNull
	JComponent getComponent();
}
