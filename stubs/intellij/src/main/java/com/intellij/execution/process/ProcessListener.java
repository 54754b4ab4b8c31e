// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;
import java.util.EventListener;
import org.jetbrains.annotations.NotNull;

/** Events of a {@link ProcessHandler}: start, output, imminent end, end. */
public interface ProcessListener extends EventListener {
  default void startNotified(@NotNull ProcessEvent event) {
  }

  default void processTerminated(@NotNull ProcessEvent event) {
  }

  default void processWillTerminate(@NotNull ProcessEvent event, boolean willBeDestroyed) {
  }

  default void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
  }
}
