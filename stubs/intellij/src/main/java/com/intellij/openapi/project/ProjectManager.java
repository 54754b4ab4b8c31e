// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.project;

import com.intellij.openapi.project.impl.ProjectManagerImpl;
import com.intellij.util.messages.Topic;
import java.io.IOException;
import org.jdom.JDOMException;

/** Opens and closes projects and tells listeners about it; see ProjectManagerImpl. */
public abstract class ProjectManager {
	/** Published on the application's message bus when projects open and close. */
	public static final Topic<ProjectManagerListener> TOPIC = new Topic<>("Project open and close events",
			ProjectManagerListener.class);

	public static ProjectManager getInstance() {
		return ProjectManagerImpl.getInstanceImpl();
	}

	public abstract Project[] getOpenProjects();

	/** Adds a listener told only about events of that project; it is dropped after the project closes. */
	public abstract void addProjectManagerListener(Project project, ProjectManagerListener listener);

	public abstract void removeProjectManagerListener(Project project, ProjectManagerListener listener);

	public abstract void addProjectManagerListener(ProjectManagerListener listener);

	public abstract void removeProjectManagerListener(ProjectManagerListener listener);

	/** Opens the folder at the path (or the folder of the project file at the path) as a project. */
	public abstract Project loadAndOpenProject(String path) throws IOException, JDOMException;

	/** Closes an open project (without disposing it); false when it was not open. */
	public abstract boolean closeProject(Project project);
}
