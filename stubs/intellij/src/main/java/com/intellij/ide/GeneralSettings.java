// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide;

/** General IDE settings, kept in memory. */
public class GeneralSettings {
    public static final int OPEN_PROJECT_ASK = -1;
    public static final int OPEN_PROJECT_NEW_WINDOW = 0;
    public static final int OPEN_PROJECT_SAME_WINDOW = 1;

    private static final GeneralSettings INSTANCE = new GeneralSettings();

    private volatile int confirmOpenNewProject = OPEN_PROJECT_ASK;

    public static GeneralSettings getInstance() {
        return INSTANCE;
    }

    public int getConfirmOpenNewProject() {
        return confirmOpenNewProject;
    }

    public void setConfirmOpenNewProject(int value) {
        this.confirmOpenNewProject = value;
    }
}
