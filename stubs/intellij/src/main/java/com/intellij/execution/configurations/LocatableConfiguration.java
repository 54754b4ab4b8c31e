// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.configurations;

import org.jetbrains.annotations.Nullable;

/** A configuration whose name may be generated from what it runs. */
public interface LocatableConfiguration extends RunConfiguration {
  boolean isGeneratedName();

  @Nullable String suggestedName();
}
