/*
 * Holds the RunConfig attached to a ClRunConfiguration as a plain field, read and written through
 * getOptions().
 */
package com.privavik.codetogether.idetoide.launch;

import com.privavik.codetogether.apis.structs.RunConfig;
import com.intellij.execution.configurations.RunConfigurationOptions;

public class ClRunConfigurationOptions extends RunConfigurationOptions
{
  private RunConfig runConfig;

  public void setRunConfig( RunConfig runConfig ) {
    this.runConfig = runConfig;
  }

  public RunConfig getRunConfig() {
    return runConfig;
  }
}
