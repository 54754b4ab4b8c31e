// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package org.jetbrains.plugins.terminal;

/** Plain holder of a terminal tab's saved state. */
public class TerminalTabState {
  public String myTabName;
}
