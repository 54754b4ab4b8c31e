// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem;

/** A separator between the children of a group; it does nothing when performed. */
public final class Separator extends AnAction {
    private static final Separator INSTANCE = new Separator();

    public static Separator getInstance() {
        return INSTANCE;
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
    }
}
