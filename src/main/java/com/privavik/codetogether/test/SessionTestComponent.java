/*
 * Starts suite tracking in RunningTestsMonitor for each open project that is not already hooked
 * and has no entry in ClSessionManager, and forgets projects once they close. The hooked set is
 * static, so all component instances share it under its own lock.
 */
package com.privavik.codetogether.test;

import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SessionTestComponent implements ProjectComponent {

    private static final Set<Project> hookedProjects = new HashSet<>();

    @Override
    public void projectOpened() {
        // Scans every open project, not just this component's, so a project skipped for having a
        // session entry is checked again on each later open.
        Project[] openedProjects = ProjectManager.getInstance().getOpenProjects();
        synchronized (hookedProjects) {
            for (Project project : openedProjects) {
                if (hookedProjects.contains(project)) {
                    continue;
                }

                if (ClSessionManager.getInstance().getFor(project).isPresent()) {
                    continue;
                }

                hookedProjects.add(project);

                RunningTestsMonitor.getInstance().initialize(project);
            }
        }
    }

    @Override
    public void projectClosed() {
        List<Project> openedProjects = Arrays.asList(ProjectManager.getInstance().getOpenProjects());
        synchronized (hookedProjects) {
            hookedProjects.removeIf(p -> !openedProjects.contains(p));
        }
    }
}
