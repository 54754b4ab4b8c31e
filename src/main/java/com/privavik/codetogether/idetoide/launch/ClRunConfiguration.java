/*
 * A run configuration that carries a RunConfig record and gives the platform a RunProfileState at
 * launch time. The session for its project is looked up once, in the constructor, and passed to
 * every state it produces. Code that starts a launch itself can first register a one-shot
 * StateProducer under the environment's execution id. getState consumes that producer, or builds a
 * plain ClRunExecutionState when none was registered.
 */
package com.privavik.codetogether.idetoide.launch;

import com.privavik.codetogether.apis.structs.RunConfig;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.LocatableConfiguration;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClRunConfiguration extends RunConfigurationBase<ClRunConfigurationOptions> implements LocatableConfiguration
{
  /**
   * Keyed by ExecutionEnvironment execution id. The map is synchronized so that registration and
   * removal need no outside lock.
   */
  private final Map<Long, StateProducer> stateProducers = Collections.synchronizedMap( new HashMap<>() );
  private final StateProducer defaultProducer = ClRunExecutionState::new;
  private final ClSession session;

  protected ClRunConfiguration( Project project, ConfigurationFactory factory, String name ) {
    super( project, factory, name );
    // Stays null when the project has no session at construction time, and is then passed to
    // producers as null.
    session = ClSessionManager.getInstance().getFor( project ).orElse( null );
  }

  @Override
  @NotNull
  protected ClRunConfigurationOptions getOptions() {
    return (ClRunConfigurationOptions) super.getOptions();
  }

  @Override
  public @NotNull SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new ClRunSettingsEditor();
  }

  @Override
  public void checkConfiguration() {
  }

  @Override
  public @Nullable RunProfileState getState( @NotNull Executor executor, @NotNull ExecutionEnvironment executionEnvironment )
  {
    RunnerAndConfigurationSettings config = executionEnvironment.getRunnerAndConfigurationSettings();
    if ( config != null ) {
      // Turns a temporary configuration into a saved one, so a run started through this type stays
      // in the run list.
      RunManager.getInstance( executionEnvironment.getProject() ).makeStable( config );
    }
    long executionId = executionEnvironment.getExecutionId();
    // The producer is removed, not just read, so it applies to one launch only. For example,
    // startRemoteRun registers under the id from assignNewExecutionId, and this call uses it up.
    StateProducer customProducer = stateProducers.remove( executionId );
    return customProducer != null
      ? customProducer.createState( this, session )
      : defaultProducer.createState( this, session );
  }

  public void registerStateProducer( Long localExecutionId, StateProducer producer ) {
    stateProducers.put( localExecutionId, producer );
  }

  @Override
  public boolean isGeneratedName() {
    return false;
  }

  @Override
  public @Nullable String suggestedName() {
    // Taken from the attached RunConfig; null when none is set yet.
    return getRunConfig() != null ? getRunConfig().name : null;
  }

  public @Nullable RunConfig getRunConfig() {
    return getOptions().getRunConfig();
  }

  public void setRunConfig( RunConfig runConfig ) {
    getOptions().setRunConfig( runConfig );
  }

  /**
   * Builds the state for one execution, given this configuration and the session captured at
   * construction.
   */
  public interface StateProducer {

    RunProfileState createState( ClRunConfiguration runConfiguration, ClSession session );
  }
}
