// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.Presentation;

import javax.swing.JComponent;

/** An action that shows its own component in a toolbar instead of a button. */
public interface CustomComponentAction {
    JComponent createCustomComponent(Presentation presentation, String place);
}
