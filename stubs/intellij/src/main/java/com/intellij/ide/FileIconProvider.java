// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.Icon;

/** Supplies an icon for a file, or null to leave it to others. */
public interface FileIconProvider {
    Icon getIcon(VirtualFile file, int flags, Project project);
}
