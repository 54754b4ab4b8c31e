/*
 * Runs a ClRunConfiguration without any local OS process. execute builds a ClRunProcessHandler and
 * a read-only console, then reports this state to the session's run manager under executionId.
 * When the handler terminates, whether from the user or through terminate(), the run manager is
 * asked to stop the launch with that id. executionId may be null at construction and set later
 * through setExecutionId.
 */
package com.privavik.codetogether.idetoide.launch;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.filters.TextConsoleBuilderFactory;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.actionSystem.AnAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClRunExecutionState implements RunProfileState
{
  private final ClRunConfiguration runConfiguration;
  private final ClSession session;
  private String executionId;
  private ConsoleView console;
  private ClRunProcessHandler processHandler;

  public ClRunExecutionState( @NotNull ClRunConfiguration runConfiguration,
                              @NotNull ClSession session,
                              @Nullable String executionId )
  {
    this.runConfiguration = runConfiguration;
    this.session = session;
    this.executionId = executionId;
  }

  public ClRunExecutionState( ClRunConfiguration runConfiguration, ClSession session ) {
    this( runConfiguration, session, null );
  }

  @Override
  public @NotNull ExecutionResult execute( @NotNull Executor executor, @NotNull ProgramRunner runner )
    throws ExecutionException
  {
    processHandler = new ClRunProcessHandler();
    // Registered before the console is built, so the failure path's destroyProcess below also
    // reaches terminateLaunch.
    processHandler.addProcessListener( new ProcessAdapter() {
      @Override
      public void processTerminated( @NotNull ProcessEvent event ) {
        session.runManager.terminateLaunch( executionId );
        super.processTerminated( event );
      }
    } );

    try {
      TextConsoleBuilder builder = TextConsoleBuilderFactory.getInstance().createBuilder( session.project );
      // Viewer mode makes the console output-only, which matches ClRunProcessHandler having no
      // input stream.
      builder.setViewer( true );
      console = builder.getConsole();
      // Must come after console is assigned, because the run manager reads getConsole() from this
      // state to initialise its console wrapper.
      session.runManager.runStarted( executionId, this );
      return new DefaultExecutionResult( console, processHandler, AnAction.EMPTY_ARRAY );
    } catch( Exception e ) {
      CodeTogetherCore.log( e );
      // Destroying the handler fires processTerminated, so a stop request is still sent. The
      // returned result has no console.
      processHandler.destroyProcess();
      return new DefaultExecutionResult( processHandler );
    }
  }

  public @Nullable String getConfigId() {
    // Null when the configuration has no RunConfig attached.
    return runConfiguration.getRunConfig() != null ? runConfiguration.getRunConfig().id : null;
  }

  public String getExecutionId() {
    return executionId;
  }

  public void setExecutionId( String executionId ) {
    this.executionId = executionId;
  }

  public @Nullable ConsoleView getConsole() {
    return console;
  }

  public void terminate() {
    // processHandler is null until execute has run, so calling this earlier does nothing.
    if( processHandler != null ) {
      processHandler.destroyProcess();
    }
  }

}
