// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.wm.ToolWindow;

/** Further tool window settings. */
public interface ToolWindowEx extends ToolWindow {
    /** Actions shown as buttons in the tool window's header. */
    void setTabActions(AnAction... actions);

    /** Hides the tool window when its last content is removed. */
    void setToHideOnEmptyContent(boolean hideOnEmpty);
}
