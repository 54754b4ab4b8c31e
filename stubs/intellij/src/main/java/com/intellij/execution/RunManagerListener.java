// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution;

import com.intellij.util.messages.Topic;
import java.util.EventListener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Changes to a project's {@link RunManager} list, published on {@link #TOPIC} of the project's message bus. */
public interface RunManagerListener extends EventListener {
  Topic<RunManagerListener> TOPIC = new Topic<>("RunManager events", RunManagerListener.class);

  default void runConfigurationAdded(@NotNull RunnerAndConfigurationSettings settings) {
  }

  default void runConfigurationRemoved(@NotNull RunnerAndConfigurationSettings settings) {
  }

  /** previousName is the unique id the settings had before the change. */
  default void runConfigurationChanged(@NotNull RunnerAndConfigurationSettings settings, @Nullable String previousName) {
  }
}
