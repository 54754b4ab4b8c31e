// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.ui;

import org.jetbrains.annotations.NotNull;

/** Kind of console text (normal, error, system, ...); the constants are compared by identity. */
public class ConsoleViewContentType {
  public static final ConsoleViewContentType NORMAL_OUTPUT = new ConsoleViewContentType("NORMAL_OUTPUT");
  public static final ConsoleViewContentType ERROR_OUTPUT = new ConsoleViewContentType("ERROR_OUTPUT");
  public static final ConsoleViewContentType SYSTEM_OUTPUT = new ConsoleViewContentType("SYSTEM_OUTPUT");
  public static final ConsoleViewContentType USER_INPUT = new ConsoleViewContentType("USER_INPUT");

  private final String name;

  public ConsoleViewContentType(@NotNull String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
