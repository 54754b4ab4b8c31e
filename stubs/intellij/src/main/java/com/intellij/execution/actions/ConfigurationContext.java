// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.actions;

import com.intellij.execution.Location;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The place a run is asked for (the data context's Location), and the configurations the
 * registered run configuration producers make from it or recognise for it.
 */
public class ConfigurationContext {
  private static final Logger LOG = Logger.getLogger(ConfigurationContext.class.getName());
  private static final ExtensionPointName<Object> PRODUCER_EP = ExtensionPointName.create("com.intellij.runConfigurationProducer");

  private final DataContext dataContext;
  private final Location<?> location;
  private RunnerAndConfigurationSettings configuration;

  private ConfigurationContext(@NotNull DataContext dataContext) {
    this.dataContext = dataContext;
    this.location = Location.DATA_KEY.getData(dataContext);
  }

  public static @NotNull ConfigurationContext getFromContext(@NotNull DataContext dataContext) {
    return new ConfigurationContext(dataContext);
  }

  public @NotNull DataContext getDataContext() {
    return dataContext;
  }

  public @Nullable Location<?> getLocation() {
    return location;
  }

  public @Nullable PsiElement getPsiLocation() {
    return location != null ? location.getPsiElement() : null;
  }

  public @Nullable Project getProject() {
    return location != null ? location.getProject() : CommonDataKeys.PROJECT.getData(dataContext);
  }

  public @Nullable RunnerAndConfigurationSettings getConfiguration() {
    return configuration;
  }

  public void setConfiguration(@Nullable RunnerAndConfigurationSettings configuration) {
    this.configuration = configuration;
  }

  /** A listed configuration some producer recognises as made from this context, or null. */
  public @Nullable RunnerAndConfigurationSettings findExisting() {
    for (LazyRunConfigurationProducer<?> producer : producers()) {
      try {
        RunnerAndConfigurationSettings found = producer.findExistingConfiguration(this);
        if (found != null) {
          return found;
        }
      } catch (RuntimeException e) {
        LOG.log(Level.WARNING, "Producer " + producer.getClass().getName() + " failed", e);
      }
    }
    return null;
  }

  /** New configurations the producers make from this context; empty when none applies. */
  public @NotNull List<ConfigurationFromContext> getConfigurationsFromContext() {
    // The platform returns null when no producer applies, while this stub returns an empty list.
    List<ConfigurationFromContext> result = new ArrayList<>();
    for (LazyRunConfigurationProducer<?> producer : producers()) {
      try {
        ConfigurationFromContext made = producer.createConfigurationFromContext(this);
        if (made != null) {
          result.add(made);
        }
      } catch (RuntimeException e) {
        LOG.log(Level.WARNING, "Producer " + producer.getClass().getName() + " failed", e);
      }
    }
    return result;
  }

  private static List<LazyRunConfigurationProducer<?>> producers() {
    List<LazyRunConfigurationProducer<?>> result = new ArrayList<>();
    for (Object extension : PRODUCER_EP.getExtensionList()) {
      if (extension instanceof LazyRunConfigurationProducer) {
        result.add((LazyRunConfigurationProducer<?>) extension);
      }
    }
    return result;
  }
}
