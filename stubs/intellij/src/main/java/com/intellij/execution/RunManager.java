// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import org.jetbrains.annotations.NotNull;

/**
 * A project's list of run configurations, kept in memory. Adding, removing and renaming publish
 * {@link RunManagerListener} events on the project's message bus. Configuration types are looked up
 * in the configurationType extension point, or made with their no-argument constructor.
 */
public class RunManager {
  private static final Map<Project, RunManager> INSTANCES = new WeakHashMap<>();
  private static final Map<Class<?>, ConfigurationType> CREATED_TYPES = new WeakHashMap<>();

  private final Project project;
  private final List<RunnerAndConfigurationSettings> settingsList = new ArrayList<>();

  private RunManager(Project project) {
    this.project = project;
  }

  /**
   * Unlike the platform, where the run manager is a project service, instances live in a static
   * weak map keyed by project, so a project object that is no longer referenced elsewhere can lose
   * its list.
   */
  public static @NotNull RunManager getInstance(@NotNull Project project) {
    synchronized (INSTANCES) {
      return INSTANCES.computeIfAbsent(project, RunManager::new);
    }
  }

  public @NotNull Project getProject() {
    return project;
  }

  public @NotNull RunnerAndConfigurationSettings createConfiguration(@NotNull String name,
      @NotNull Class<? extends ConfigurationType> typeClass) {
    ConfigurationType type = findType(typeClass);
    return createConfiguration(name, type.getConfigurationFactories()[0]);
  }

  public @NotNull RunnerAndConfigurationSettings createConfiguration(@NotNull String name, @NotNull ConfigurationFactory factory) {
    RunConfiguration configuration = factory.createTemplateConfiguration(project);
    configuration.setName(name);
    return new RunnerAndConfigurationSettings(this, configuration, factory);
  }

  public void addConfiguration(@NotNull RunnerAndConfigurationSettings settings) {
    synchronized (settingsList) {
      if (settingsList.contains(settings)) {
        return;
      }
      settingsList.add(settings);
    }
    project.getMessageBus().syncPublisher(RunManagerListener.TOPIC).runConfigurationAdded(settings);
  }

  public void removeConfiguration(RunnerAndConfigurationSettings settings) {
    boolean removed;
    synchronized (settingsList) {
      removed = settingsList.remove(settings);
    }
    if (removed) {
      project.getMessageBus().syncPublisher(RunManagerListener.TOPIC).runConfigurationRemoved(settings);
    }
  }

  /** Keeps a temporary entry as a permanent one. */
  public void makeStable(@NotNull RunnerAndConfigurationSettings settings) {
    settings.setTemporary(false);
  }

  public @NotNull List<RunnerAndConfigurationSettings> getAllSettings() {
    synchronized (settingsList) {
      return new ArrayList<>(settingsList);
    }
  }

  public @NotNull List<RunConfiguration> getAllConfigurationsList() {
    List<RunConfiguration> result = new ArrayList<>();
    for (RunnerAndConfigurationSettings settings : getAllSettings()) {
      result.add(settings.getConfiguration());
    }
    return result;
  }

  public @NotNull List<RunnerAndConfigurationSettings> getConfigurationSettingsList(@NotNull ConfigurationType type) {
    List<RunnerAndConfigurationSettings> result = new ArrayList<>();
    for (RunnerAndConfigurationSettings settings : getAllSettings()) {
      if (settings.getType().getId().equals(type.getId())) {
        result.add(settings);
      }
    }
    return result;
  }

  public @NotNull List<RunnerAndConfigurationSettings> getConfigurationSettingsList(@NotNull Class<? extends ConfigurationType> typeClass) {
    List<RunnerAndConfigurationSettings> result = new ArrayList<>();
    for (RunnerAndConfigurationSettings settings : getAllSettings()) {
      if (typeClass.isInstance(settings.getType())) {
        result.add(settings);
      }
    }
    return result;
  }

  void fireChanged(RunnerAndConfigurationSettings settings, String previousName) {
    boolean listed;
    synchronized (settingsList) {
      listed = settingsList.contains(settings);
    }
    if (listed) {
      project.getMessageBus().syncPublisher(RunManagerListener.TOPIC).runConfigurationChanged(settings, previousName);
    }
  }

  /**
   * A type that is not on the extension point makes the platform's lookup fail, but here it is
   * built once per class with its no-argument constructor, and that instance is reused afterwards.
   */
  private static ConfigurationType findType(Class<? extends ConfigurationType> typeClass) {
    ConfigurationType type = ConfigurationType.CONFIGURATION_TYPE_EP.findExtension(typeClass);
    if (type != null) {
      return type;
    }
    synchronized (CREATED_TYPES) {
      ConfigurationType created = CREATED_TYPES.get(typeClass);
      if (created == null) {
        try {
          java.lang.reflect.Constructor<? extends ConfigurationType> constructor = typeClass.getDeclaredConstructor();
          constructor.setAccessible(true);
          created = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
          throw new IllegalArgumentException("Cannot create configuration type " + typeClass.getName(), e);
        }
        CREATED_TYPES.put(typeClass, created);
      }
      return created;
    }
  }
}
