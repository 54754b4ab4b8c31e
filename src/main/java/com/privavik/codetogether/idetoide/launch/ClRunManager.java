/*
 * Keeps local IDE run configurations and launches in step with a remote run service. configAdded,
 * configChanged and configRemoved mirror configs into the IDE RunManager. Each launch is a
 * RunHandle indexed by config id, by execution id once the service reports it, and by console id
 * once bound. runLaunch asks the service to start a config and returns a future that started()
 * completes; started() also launches a local run for configs started elsewhere, while runStarted,
 * bindConsole and ended fill in and tear down the handle. connect must be called first, since
 * service, runManager and project start out null.
 */
package com.privavik.codetogether.idetoide.launch;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.RunConfig;
import com.privavik.codetogether.idetoide.apis.IClRunService;
import com.privavik.codetogether.idetoide.console.ClConsoleWrapper;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ExecutionEnvironmentBuilder;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClRunManager
{
  private IClRunService service;
  private RunManager runManager;
  /**
   * The three maps point at the same RunHandle objects; lock guards the updates that touch several
   * maps together.
   */
  private final Map<String, RunHandle> runsByExecutionId = Collections.synchronizedMap( new HashMap<>() );
  private final Map<String, RunHandle> runsByConfigId = Collections.synchronizedMap( new HashMap<>() );
  private final Map<String, RunHandle> runsByConsoleId = Collections.synchronizedMap( new HashMap<>() );
  private final Object lock = new Object();
  private Project project;

  public ClRunManager() {
  }

  public CompletableFuture<String> runLaunch( String configId ) {
    synchronized( lock ) {
      // stop previous launch
      RunHandle currentRun = runsByConfigId.remove( configId );
      if( currentRun != null ) {
        if( currentRun.executionId.isDone() ) {
          String executionId = currentRun.executionId.getNow( null );
          if( executionId != null ) {
            terminateLaunch( executionId );
            runsByExecutionId.remove( executionId );
          }
        }
        runsByConfigId.remove( configId );
        if( currentRun.consoleId != null ) {
          runsByConsoleId.remove( currentRun.consoleId );
        }
      }

      Optional<RunnerAndConfigurationSettings> settingsMatch = findSettingsByConfigId( configId );
      if( settingsMatch.isPresent() ) {
        RunHandle run = new RunHandle();
        run.settings = settingsMatch.get();
        run.configId = configId;
        runsByConfigId.put( configId, run );
        // No execution id exists yet. The returned future completes when the service calls
        // started() with this config id.
        service.start( configId );
        return run.executionId;
      } else {
        // With no matching local settings, nothing is started and the caller gets an
        // already-completed null.
        return CompletableFuture.completedFuture( null );
      }
    }
  }

  public void terminateLaunch( String executionId ) {
    ClSessionManager.getInstance()
      .getFor( project )
      .ifPresent( session -> {
        // The stop request is sent only when the connection has run permission, and it is dropped
        // when the project has no session.
        if( session.clientService.getConnection().getPermissions().canRun() ) {
          service.stop( executionId );
        }
      } );
  }

  public void configAdded( RunConfig config ) {
    // The configuration is created by type class and then given the RunConfig, so
    // findSettingsByConfigId can match it by id later.
    RunnerAndConfigurationSettings settings = runManager.createConfiguration( config.name, ClRunConfigurationType.class );
    ( (ClRunConfiguration) settings.getConfiguration() ).setRunConfig( config );
    runManager.addConfiguration( settings );
  }

  public void configChanged( RunConfig config ) {
    // An unknown config id is ignored.
    findSettingsByConfigId( config.id ).ifPresent( toUpdate -> {
      toUpdate.setName( config.name );
      ClRunConfiguration oldConfig = (ClRunConfiguration) toUpdate.getConfiguration();
      oldConfig.setRunConfig( config );
    } );
  }

  public void configRemoved( String configId ) {
    findSettingsByConfigId( configId ).ifPresent( toRemove -> runManager.removeConfiguration( toRemove ) );
  }

  public void started( String executionId, String configId ) {
    synchronized( lock ) {
      // A handle already registered under this execution id is replaced: its state, if created, is
      // terminated and its config and console entries are dropped.
      RunHandle currentRun = runsByExecutionId.remove( executionId );
      if( currentRun != null ) {
        if( currentRun.statePromise.isDone() ) {
          ClRunExecutionState state = currentRun.statePromise.getNow( null );
          if( state != null ) {
            state.terminate();
          }
        }
        runsByConfigId.remove( configId );
        if( currentRun.consoleId != null ) {
          runsByConsoleId.remove( currentRun.consoleId );
        }
      }

      RunHandle run = runsByConfigId.get( configId );
      if( run != null ) {
        // This is the normal case after runLaunch: the waiting future gets the id, and the handle
        // becomes reachable by execution id for runStarted and bindConsole.
        run.executionId.complete( executionId );
        runsByExecutionId.put( executionId, run );
      } else {
        // launch not initiated locally: start a run for it here
        findSettingsByConfigId( configId ).ifPresent( settings -> {
          RunHandle remoteRun = new RunHandle();
          remoteRun.settings = settings;
          remoteRun.configId = configId;
          remoteRun.executionId.complete( executionId );
          runsByExecutionId.put( executionId, remoteRun );
          runsByConfigId.put( configId, remoteRun );
          // Called while lock is held, so the whole local launch is started under the lock.
          startRemoteRun( settings, executionId );
        } );
      }
    }
  }

  public void bindConsole( String executionId, String consoleId ) {
    synchronized( lock ) {
      RunHandle run = runsByExecutionId.get( executionId );
      if( run != null ) {
        run.consoleId = consoleId;
        runsByConsoleId.put( consoleId, run );
      }
    }
  }

  public void ended( String executionId ) {
    synchronized( lock ) {
      RunHandle run = runsByExecutionId.remove( executionId );
      if( run != null ) {
        // thenAccept defers termination until runStarted completes the promise, so an end reported
        // before the local state exists still stops it once it appears.
        run.statePromise.thenAccept( ClRunExecutionState::terminate );
        if( run.configId != null ) {
          runsByConfigId.remove( run.configId );
        }
        if( run.consoleId != null ) {
          runsByConsoleId.remove( run.consoleId );
        }
      }
    }
  }

  public void connect( Project project, IClRunService service ) {
    this.runManager = RunManager.getInstance( project );
    this.project = project;
    this.service = service;
  }

  // called by ClRunExecutionState on process initialization
  public void runStarted( String executionId, ClRunExecutionState state ) {
    // Does nothing when no handle has this id, for example when the state was created with a null
    // executionId or the launch has already ended.
    RunHandle run = runsByExecutionId.get( executionId );
    if( run != null ) {
      run.statePromise.complete( state );
      // Initialises the handle's wrapper with the state's console, so getConsole(consoleId)
      // callers reach the live console.
      run.console.init( state.getConsole() );
    }
  }

  // tells whether the console belongs to a launch
  public boolean isRunConsole( String consoleId ) {
    synchronized( lock ) {
      return runsByConsoleId.containsKey( consoleId );
    }
  }

  public @Nullable ClConsoleWrapper getConsole( String consoleId ) {
    synchronized( lock ) {
      // Unknown console ids give null.
      RunHandle run = runsByConsoleId.get( consoleId );
      if( run != null ) {
        return run.console;
      }
    }
    return null;
  }

  //////////////
  // Helper methods

  private void startRemoteRun( @NotNull RunnerAndConfigurationSettings settings, @NotNull String executionId ) {
    Executor executor = DefaultRunExecutor.getRunExecutorInstance();

    try {
      ExecutionEnvironmentBuilder builder = ExecutionEnvironmentBuilder.create( executor, settings );
      ExecutionEnvironment env = builder
        .contentToReuse( null )
        .dataContext( null )
        .activeTarget()
        .build();
      ClRunConfiguration runProfile = (ClRunConfiguration) env.getRunProfile();
      // A fresh environment id is assigned and the producer is registered under it. getState then
      // builds a state that carries the service's executionId instead of null. For example,
      // service id "x" leads to a state with executionId "x", and runStarted("x") finds remoteRun.
      long envExecId = env.assignNewExecutionId();
      runProfile.registerStateProducer( envExecId, ( runConfig, session ) -> new ClRunExecutionState( runConfig, session, executionId ) );
      // assignNewId is false so the id registered above stays the one getState looks up.
      ProgramRunnerUtil.executeConfiguration( env, true, false );
    } catch( ExecutionException e ) {
      // On failure the error is only logged, and the handle stays in the maps until ended()
      // removes it.
      CodeTogetherCore.log( e );
    }
  }

  private Optional<RunnerAndConfigurationSettings> findSettingsByConfigId( @NotNull String configId ) {
    return runManager.getConfigurationSettingsList( ClRunConfigurationType.class ).stream()
      .filter( settings -> {
        ClRunConfiguration config = (ClRunConfiguration) settings.getConfiguration();
        // Configurations with no RunConfig never match. If ids repeat, the first configuration in
        // the RunManager list wins.
        return config.getRunConfig() != null && configId.equals( config.getRunConfig().id );
      } )
      .findFirst();
  }

  private static class RunHandle
  {
    /**
     * Completed by started() once the service reports the id.
     */
    final CompletableFuture<String> executionId = new CompletableFuture<>();
    /**
     * Completed by runStarted() once the local state's console exists.
     */
    final CompletableFuture<ClRunExecutionState> statePromise = new CompletableFuture<>();
    /**
     * Created with the handle, so getConsole can return it before runStarted initialises it.
     */
    final ClConsoleWrapper console = new ClConsoleWrapper();
    String configId;
    String consoleId;
    RunnerAndConfigurationSettings settings;
  }
}
