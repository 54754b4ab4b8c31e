package com.privavik.codetogether.idetoide.test.launch;

import com.privavik.codetogether.apis.structs.Test;
import com.intellij.execution.configurations.RunConfigurationOptions;

/**
 * Holds the host tests one remote test configuration runs; none until they are set.
 */
public class TestRunConfigurationOptions extends RunConfigurationOptions
{
  private Test[] tests = new Test[0];

  public Test[] getTests() {
    return tests;
  }

  public void setTests( Test[] tests ) {
    this.tests = tests != null ? tests : new Test[0];
  }

  /**
   * The name suggested for the configuration: the label of its first test, as the producer names
   * configurations; null when there are no tests.
   */
  public String getName() {
    if (tests.length == 0 || tests[0] == null) {
      return null;
    }
    return tests[0].label != null ? tests[0].label : tests[0].id;
  }
}
