// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import javax.swing.JComponent;

/** The main window of a project. */
public interface IdeFrame {
    JComponent getComponent();

    Project getProject();
}
