// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.impl.ServiceContainer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.MessageBus;
import java.io.File;
import java.nio.file.Path;
import java.util.Map;

/**
 * A project over a folder: its name is the folder's name, its message bus is a child of the
 * application's bus, and its services are created on first use (see ServiceContainer).
 */
public class ProjectImpl extends UserDataHolderBase implements Project {
	private final String name;
	private final String basePath;
	private final MessageBus messageBus;
	private final ServiceContainer services;
	private volatile boolean disposed;

	ProjectImpl(Path folder, Map<String, Class<?>> serviceImplementations) {
		Path dir = folder.toAbsolutePath().normalize();
		this.name = dir.getFileName() != null ? dir.getFileName().toString() : dir.toString();
		this.basePath = dir.toString().replace(File.separatorChar, '/');
		this.messageBus = new MessageBus(ApplicationManager.getApplication().getMessageBus());
		this.services = new ServiceContainer(this, ProjectImpl.class, serviceImplementations);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getBasePath() {
		return basePath;
	}

	@Override
	public VirtualFile getBaseDir() {
		return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(new File(basePath));
	}

	@Override
	public String getLocationHash() {
		return name + Integer.toHexString(basePath.hashCode());
	}

	@Override
	public boolean isOpen() {
		return !disposed && ProjectManagerImpl.getInstanceImpl().isOpen(this);
	}

	@Override
	public <T> T getService(Class<T> serviceClass) {
		return services.getService(serviceClass);
	}

	@Override
	public <T> T getComponent(Class<T> componentClass) {
		return services.getService(componentClass);
	}

	public <T> void registerServiceInstance(Class<T> serviceClass, T instance) {
		services.registerInstance(serviceClass, instance);
	}

	@Override
	public MessageBus getMessageBus() {
		return messageBus;
	}

	@Override
	public boolean isDisposed() {
		return disposed;
	}

	/** Disposes the services and the message bus; a project still open is dropped from the open list. */
	@Override
	public void dispose() {
		if (disposed) {
			return;
		}
		disposed = true;
		ProjectManagerImpl.getInstanceImpl().forget(this);
		services.dispose();
		messageBus.dispose();
	}

	@Override
	public String toString() {
		return "Project '" + name + "' (" + basePath + ")" + (disposed ? " (disposed)" : "");
	}
}
