// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.configurations;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.NotNull;

/** A run profile tied to modules. */
public interface ModuleRunProfile extends RunProfile {
  @NotNull Module[] getModules();
}
