// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.project.ex.ProjectManagerEx;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.WindowManager;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the open projects. Opening a folder creates its project, creates the registered project
 * components and tells them (projectOpened), then the subscribers of ProjectManager.TOPIC on the
 * application bus and the listeners added here. Closing tells projectClosing, drops the project
 * from the open list, tells the components (projectClosed) and then projectClosed. All of it runs
 * on the calling thread.
 */
public class ProjectManagerImpl extends ProjectManagerEx {
	private static final Logger LOG = Logger.getLogger(ProjectManagerImpl.class.getName());
	private static final ProjectManagerImpl INSTANCE = new ProjectManagerImpl();

	/** Project service implementations by service class name, registered by the launcher from plugin.xml. */
	private static final Map<String, Class<?>> SERVICE_IMPLEMENTATIONS = new ConcurrentHashMap<>();
	/** Project component classes, registered by the launcher from plugin.xml; one instance per project. */
	private static final List<Class<?>> COMPONENT_CLASSES = new CopyOnWriteArrayList<>();

	private final List<Project> openProjects = new CopyOnWriteArrayList<>();
	private final List<ProjectManagerListener> listeners = new CopyOnWriteArrayList<>();
	private final Map<Project, List<ProjectManagerListener>> projectListeners = new ConcurrentHashMap<>();

	public static ProjectManagerImpl getInstanceImpl() {
		return INSTANCE;
	}

	public static void registerServiceImplementation(Class<?> serviceClass, Class<?> implementationClass) {
		SERVICE_IMPLEMENTATIONS.put(serviceClass.getName(), implementationClass);
	}

	public static void registerProjectComponent(Class<?> componentClass) {
		if (!COMPONENT_CLASSES.contains(componentClass)) {
			COMPONENT_CLASSES.add(componentClass);
		}
	}

	@Override
	public Project[] getOpenProjects() {
		return openProjects.toArray(new Project[0]);
	}

	boolean isOpen(Project project) {
		return openProjects.contains(project);
	}

	void forget(Project project) {
		openProjects.remove(project);
		projectListeners.remove(project);
	}

	@Override
	public void addProjectManagerListener(Project project, ProjectManagerListener listener) {
		projectListeners.computeIfAbsent(project, p -> new CopyOnWriteArrayList<>()).add(listener);
	}

	@Override
	public void removeProjectManagerListener(Project project, ProjectManagerListener listener) {
		List<ProjectManagerListener> list = projectListeners.get(project);
		if (list != null) {
			list.remove(listener);
		}
	}

	@Override
	public void addProjectManagerListener(ProjectManagerListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeProjectManagerListener(ProjectManagerListener listener) {
		listeners.remove(listener);
	}

	/** Opens the folder as a project (the launcher's way in); an IOException when it is not a folder. */
	public Project openProject(Path folder) throws IOException {
		if (!Files.isDirectory(folder)) {
			throw new IOException("Not a folder: " + folder);
		}
		ProjectImpl project = new ProjectImpl(folder, SERVICE_IMPLEMENTATIONS);
		openProjects.add(project);
		com.intellij.ide.RecentProjectsManager.getInstance().addPath(folder.toString());
		List<ProjectComponent> components = new ArrayList<>();
		for (Class<?> componentClass : COMPONENT_CLASSES) {
			Object component = project.getComponent(componentClass);
			if (component instanceof ProjectComponent) {
				components.add((ProjectComponent) component);
			}
		}
		for (ProjectComponent component : components) {
			safely("projectOpened of " + component, component::projectOpened);
		}
		fire(project, l -> l.projectOpened(project));
		return project;
	}

	/** The path may be the project folder or a file in it (such as a project file). */
	@Override
	public Project loadAndOpenProject(String path) throws IOException {
		Path p = Paths.get(path);
		return openProject(Files.isRegularFile(p) ? p.toAbsolutePath().getParent() : p);
	}

	@Override
	public boolean closeProject(Project project) {
		if (!openProjects.contains(project)) {
			return false;
		}
		fire(project, l -> l.projectClosing(project));
		openProjects.remove(project);
		for (Class<?> componentClass : COMPONENT_CLASSES) {
			Object component = project.getComponent(componentClass);
			if (component instanceof ProjectComponent) {
				safely("projectClosed of " + component, ((ProjectComponent) component)::projectClosed);
			}
		}
		fire(project, l -> l.projectClosed(project));
		projectListeners.remove(project);
		WindowManager.getInstance().releaseFrame(project); // its window goes with it
		return true;
	}

	@Override
	public boolean closeAndDispose(Project project) {
		boolean closed = closeProject(project);
		Disposer.dispose(project);
		return closed;
	}

	/** Closes and disposes the project without asking anyone. */
	public boolean forceCloseProject(Project project) {
		return closeAndDispose(project);
	}

	/**
	 * The save flag is ignored in this stub; in the IntelliJ Platform true saves the project
	 * before it is closed.
	 */
	public boolean forceCloseProject(Project project, boolean save) {
		return closeAndDispose(project);
	}

	private void fire(Project project, Consumer<ProjectManagerListener> event) {
		event.accept(ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC));
		for (ProjectManagerListener listener : listeners) {
			safely("listener " + listener, () -> event.accept(listener));
		}
		List<ProjectManagerListener> own = projectListeners.get(project);
		if (own != null) {
			for (ProjectManagerListener listener : own) {
				safely("listener " + listener, () -> event.accept(listener));
			}
		}
	}

	private static void safely(String what, Runnable runnable) {
		try {
			runnable.run();
		} catch (RuntimeException e) {
			LOG.log(Level.WARNING, what + " failed", e);
		}
	}
}
